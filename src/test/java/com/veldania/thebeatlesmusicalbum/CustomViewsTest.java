/*
 * Robolectric tests of two custom views. The first checks that a drag on NestedScrollWebView at
 * the top of its page is passed to a vertical nested-scroll parent as fully unconsumed distance,
 * and that the scroll is stopped on release. The second checks that MaxTextureSizeLinearLayout
 * stores a canvas's maximum bitmap size in MaxTextureSize only when the canvas is hardware
 * accelerated.
 */
package com.veldania.thebeatlesmusicalbum;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /** A parent that takes part in vertical nested scrolls and records what it is given. */
    private static class ScrollParent extends FrameLayout {
        /**
         * One entry per onNestedScroll call: {dyConsumed, dyUnconsumed}.
         */
        final List<int[]> scrolls = new ArrayList<int[]>();
        boolean stopped;

        ScrollParent(Activity activity) {
            super(activity);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            // Accepting only the vertical axis is what lets the web view start a nested scroll
            // with this parent.
            return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            scrolls.add(new int[] {dyConsumed, dyUnconsumed});
        }

        @Override
        public void onStopNestedScroll(View target) {
            stopped = true;
        }
    }

    private static MotionEvent touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // The x coordinate is fixed at 10 and the meta state at 0, so only the action and y change
        // from event to event.
        return MotionEvent.obtain(now, now, action, 10, y, 0);
    }

    @Test
    public void webViewHandsADragPastTheTopToItsNestedScrollParent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollParent parent = new ScrollParent(activity);
        NestedScrollWebView webView = new NestedScrollWebView(activity, null);
        parent.addView(webView);
        activity.setContentView(parent);

        webView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        // The finger moves down by 30 at the top of the page: nothing is consumed, all 30 go up unconsumed.
        webView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 130));
        webView.onTouchEvent(touch(MotionEvent.ACTION_UP, 130));

        // The single move gives exactly one nested scroll, in which nothing is consumed and -30 is
        // left over.
        assertEquals(1, parent.scrolls.size());
        assertEquals(0, parent.scrolls.get(0)[0]);
        assertEquals(-30, parent.scrolls.get(0)[1]);
        // The ACTION_UP ends the nested scroll.
        assertEquals(true, parent.stopped);
    }

    /** A hardware-accelerated canvas with the given limits. */
    private static Canvas acceleratedCanvas(final int maxWidth, final int maxHeight) {
        // Only these three methods are overridden, so every other call goes to a plain Canvas.
        return new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return maxWidth;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return maxHeight;
            }
        };
    }

    @Test
    public void linearLayoutRecordsTheCanvasLimitsOnItsFirstAcceleratedDraw() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        layout.layout(0, 0, 100, 100);

        // A plain Canvas is not hardware accelerated, so nothing is recorded and the width stays
        // 0.
        layout.draw(new Canvas());
        assertEquals(0, MaxTextureSize.width);

        // The first accelerated draw stores this canvas's 4096 by 2048 limits.
        layout.draw(acceleratedCanvas(4096, 2048));

        assertEquals(4096, MaxTextureSize.width);
        assertEquals(2048, MaxTextureSize.height);
    }
}
