/*
 * Drives BackgroundAudioPlugin, AudioEnginePlugin and BackgroundAudioService under Robolectric
 * through a Page whose host takes command lines such as !pause and !stop. The cases check whether
 * the service exists, whether the wake lock is held, the foreground notification and its buttons,
 * and the messages the page receives. Helpers read the notification through Robolectric shadows
 * and turn its actions into short titles.
 */
package com.milavan.silicium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

/** BackgroundAudioPlugin and BackgroundAudioService through the app, with the host running the service. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private static final String B = "BackgroundAudioPlugin";
    private static final String E = "AudioEnginePlugin";

    /**
     * Every playing case starts the same way: the mode is set and checked, the transport is
     * started, and run(50) passes before any lifecycle line.
     */
    private Page playingIn(String mode) throws Exception {
        Page page = new Page();
        assertEquals("OK OK", page.call(B, "setMode", "[\"" + mode + "\"]"));
        page.call(E, "transportPlay", "[0,true]");
        page.host.run(50);
        return page;
    }

    /**
     * Needs the service to be running: it reads the last notification the service put in the
     * foreground.
     */
    private static Notification shown(Page page) {
        return shadowOf(page.host.service.get()).getLastForegroundNotification();
    }

    /**
     * Looks only at the newest wake lock in the process; when none exists yet, it counts as not
     * held.
     */
    private static boolean wakeLockHeld() {
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        return lock != null && lock.isHeld();
    }

    /**
     * Turns actions into their titles and marks a dimmed play or stop icon with a trailing minus,
     * so Play- means Play is shown dim. A notification without actions gives an empty list.
     */
    private static List<String> buttons(Notification n) {
        List<String> out = new ArrayList<>();
        if (n.actions != null) {
            for (Notification.Action a : n.actions) {
                int icon = a.getIcon().getResId();
                out.add(a.title + (icon == R.drawable.silicium_ic_play_dim || icon == R.drawable.silicium_ic_stop_dim ? "-" : ""));
            }
        }
        return out;
    }

    @Test
    public void inKeepModeTheServiceHoldsThroughStopUntilResume() throws Exception {
        Page page = playingIn("keep");
        // Once playing in keep mode, switching to loud is refused.
        assertTrue(page.call(B, "setMode", "[\"loud\"]").startsWith("ERROR"));
        page.host.line("!pause");
        assertNotNull(page.host.service);
        assertTrue(wakeLockHeld());
        Notification n = shown(page);
        assertEquals("Audio is playing in the background", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        page.host.line("!stop");
        // After stop plus 2500 the service is still there in keep mode, unlike off mode below.
        // Only the start and resume lines end it and free the wake lock.
        page.host.run(2500);
        assertNotNull(page.host.service);
        page.host.line("!start");
        page.host.line("!resume");
        assertNull(page.host.service);
        assertFalse(wakeLockHeld());
    }

    @Test
    public void inOffModeTheServiceGoesTwoSecondsAfterStopAndOffersNoButtons() throws Exception {
        Page page = playingIn("off");
        page.host.line("!pause");
        assertEquals(List.of(), buttons(shown(page)));
        page.host.line("!stop");
        // The service is still up after 1500 and gone after another 1000, so the stop delay falls
        // between the two.
        page.host.run(1500);
        assertNotNull(page.host.service);
        page.host.run(1000);
        assertNull(page.host.service);
    }

    @Test
    public void inOffModeTheServiceGoesWhenTheActivityIsDestroyedBeforeTheDelay() throws Exception {
        Page page = playingIn("off");
        page.host.line("!pause");
        page.host.line("!stop");
        // Destroying the activity before the delay runs out still leaves no service after 2500.
        page.host.line("!destroy");
        page.host.run(2500);
        assertNull(page.host.service);
    }

    @Test
    public void nothingStartsWhenTheTransportIsStopped() throws Exception {
        Page page = new Page();
        page.host.line("!pause");
        assertNull(page.host.service);
    }

    /** The notification as last posted. */
    private static Notification posted() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Reads the notification manager's list, not the service's foreground record, and takes
        // its first entry.
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void theButtonsFollowTheTransport() throws Exception {
        Page page = playingIn("keep");
        page.host.line("!pause");
        assertEquals(List.of("Play-", "Stop"), buttons(posted()));
        // Setting a song pointer while paused adds a Pause button; stopping the transport then
        // enables Play and dims Stop.
        page.call(E, "transportSetSongPointer", "[\"song\"]");
        page.host.run(100);
        assertEquals(List.of("Play-", "Stop", "Pause"), buttons(posted()));
        page.call(E, "transportStop", "[]");
        page.host.run(100);
        assertEquals(List.of("Play", "Stop-"), buttons(posted()));
    }

    @Test
    public void remoteButtonsAndKeysReachThePageOnlyInKeepMode() throws Exception {
        Page page = playingIn("keep");
        // exec returns the callback id under which the listener's messages arrive.
        String remote = page.host.exec(E, "setRemoteTransportListener", "[]");
        page.host.line("!pause");
        page.host.line("!tap Stop");
        assertEquals("OK keep {\"remote\":\"stop\",\"source\":\"button\"}", page.reply(remote));
        // The play key's up and repeat lines send nothing: the message after the Stop tap is the
        // pause key, with code 127.
        page.host.line("!key " + KeyEvent.KEYCODE_MEDIA_PLAY + " up");
        page.host.line("!key " + KeyEvent.KEYCODE_MEDIA_PLAY + " repeat");
        page.host.line("!key " + KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals("OK keep {\"remote\":\"pause\",\"source\":\"key\",\"keyCode\":127}", page.next(remote, 1));

        page.host.line("!resume");
        page.call(B, "setMode", "[\"off\"]");
        page.host.line("!pause");
        // In off mode the stop key goes unheard, so the listener's total stays at the two messages
        // above.
        page.host.line("!key " + KeyEvent.KEYCODE_MEDIA_STOP);
        page.host.run(100);
        assertEquals(2, page.seen.stream().filter(s -> s.startsWith(remote + " ")).count());
    }

    @Test
    public void removingTheTaskStopsTheTransportAndTheService() throws Exception {
        Page page = playingIn("keep");
        page.host.line("!pause");
        page.host.line("!task-removed");
        assertNull(page.host.service);
        assertFalse(AudioEnginePlugin.isTransportPlaying());
        page.host.run(100);
        // focusHeld is read by reflection and reads false only after run(100).
        assertEquals(false, Host.staticField(AudioEnginePlugin.class, "focusHeld"));
    }

    @Test
    public void theEngineHearsWhetherTheAppIsInTheBackground() throws Exception {
        Page page = new Page();
        page.host.line("!pause");
        assertTrue(page.call(E, "snapshot", "[\"\"]").contains("\"backgrounded\":true"));
        page.host.line("!resume");
        assertTrue(page.call(E, "snapshot", "[\"\"]").contains("\"backgrounded\":false"));
    }

    @Test
    public void aStopWhileTheStartIsPendingComesRightAfterStartForeground() throws Exception {
        Page page = playingIn("keep");
        // Pause and resume go straight to the activity controller, so the stop is asked for while
        // the start is still pending. The tick that follows must leave no service, the flag
        // cleared and no starts counted.
        page.host.page.activity.pause();
        page.host.page.activity.resume();
        assertTrue(BackgroundAudioService.stopWanted);
        page.host.tick();
        assertNull(page.host.service);
        assertFalse(BackgroundAudioService.stopWanted);
        assertEquals(0, BackgroundAudioService.pendingStarts);
    }

    @Test
    public void aTapThatStartsAFreshServiceStopsItAgain() throws Exception {
        Page page = playingIn("keep");
        // A play intent sent directly starts a fresh service; after one tick it has stopped again.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(),
                BackgroundAudioService.class).setAction("silicium.transport.play"));
        page.host.tick();
        assertNull(page.host.service);
    }
}
