package com.veldania.thebeatlesmusicalbum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void timeFormatterWritesMinutesAndHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:02:03", TimeFormatter.format(36123000));
    }

    @Test
    public void themeGivesTheControlsTheToolbarsTextColours() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        int toolbarTheme = ThemeUtils.getThemeResource(context, R.attr.toolbar_theme);
        int handle = ThemeUtils.getThemeValue(context, toolbarTheme);
        assertEquals(0xFFFFFFFF, ThemeUtils.resolveColor(handle));
        assertEquals(0x80FFFFFF, ThemeUtils.resolveColor(handle, 0xFF000000));
        assertEquals(0xFF37474F, ThemeUtils.getThemeColor(context, R.attr.colorPrimary));
        // A theme without the attribute gives 0, which the screens skip.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(android.R.style.Theme_Material_Light, true);
        Context plain = new ContextThemeWrapper(context, theme);
        assertEquals(0, ThemeUtils.getThemeResource(plain, R.attr.toolbar_theme));
    }

    @Test
    public void appInfoNamesTheAppWhenNothingPlays() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Music Album", AppInfo.getAppName(context, AppInfo.getDefaultColor(context)));
        assertEquals("Music Album", AppInfo.getAppName(context, Color.WHITE));
    }

    @Test
    public void periodicTimerTicksAtOnceThenEveryHalfSecondUntilStopped() {
        final AtomicInteger ticks = new AtomicInteger();
        PeriodicTimer timer = new PeriodicTimer(new Runnable() {
            @Override
            public void run() {
                ticks.incrementAndGet();
            }
        });
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(4, ticks.get());
        // Starting again does not run two loops at once.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(7, ticks.get());
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(7, ticks.get());
    }
}
