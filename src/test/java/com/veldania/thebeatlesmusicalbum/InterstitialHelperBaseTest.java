/*
 * Robolectric tests of InterstitialHelperBase. One registers its static receiver, plays and pauses
 * track 1 and checks that the helper keeps the paused item and clears its waiting flag. The other
 * checks that a helper with no ad loaded runs the close action once and never calls showAd.
 */
package com.veldania.thebeatlesmusicalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {

    @Test
    public void receiverKeepsThePausedItem() {
        AudioServiceTest.twoSecondTones();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = AudioServiceTest.albumPlaylist();
        service.setPlaylist(playlist);
        InterstitialHelperBase.registerReceiver(RuntimeEnvironment.getApplication());
        // Marks the helper as waiting for an item, the flag the receiver is expected to clear once
        // it stores one.
        InterstitialHelperBase.awaitingCurrentItem = true;

        // Playing track 1 and then pausing it makes the service broadcast its states while the
        // receiver is registered.
        AudioServiceTest.send(service, service.getPlayAction(), 1);
        AudioServiceTest.send(service, service.getPauseAction(), -1);

        assertEquals(playlist.getItem(1).uri, InterstitialHelperBase.currentItem.uri);
        assertFalse(InterstitialHelperBase.awaitingCurrentItem);
        // Removes the receiver registered above, so it does not outlive this test.
        InterstitialHelperBase.unregisterReceiver(RuntimeEnvironment.getApplication());
    }

    @Test
    public void noAdRunsTheCloseActionOnceAndShowsNothing() {
        // runs[0] counts runs of the close action and runs[1] counts calls to showAd.
        final int[] runs = new int[2];
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Nothing is loaded: the ad is not to be shown, even where the helper could show one.
        InterstitialHelperBase helper = new NoAdInterstitialHelper() {
            @Override
            protected boolean showAd(Activity activity) {
                runs[1]++;
                return true;
            }
        };

        boolean shown = helper.showInterstitial(activity, new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });

        // Nothing is shown, the close action runs exactly once and showAd is never reached, even
        // though it would report success.
        assertFalse(shown);
        assertEquals(1, runs[0]);
        assertEquals(0, runs[1]);
    }
}
