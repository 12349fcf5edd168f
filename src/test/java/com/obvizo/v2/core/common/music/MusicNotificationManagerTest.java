/*
 * Runs MusicService under Robolectric and drives it as a client would. A MediaControllerCompat on
 * the service's token queues and plays tracks, and the tests press the buttons of the notification
 * posted under NOTIFICATION_ID, then read back the session state. Commands and session updates
 * arrive as posts to the main looper, so every step ends with idle before anything is checked.
 * Each test starts with a fresh service, and the assertions expect the sections "music",
 * "podcasts", "radio" and "tv" to differ in how they notify and stop.
 */
package com.obvizo.v2.core.common.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.v2.core.common.activities.SplashscreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicNotificationManagerTest {
    /**
     * The id the tests expect the notification to be posted under.
     */
    private static final int NOTIFICATION_ID = 103;

    private ServiceController<MusicService> mServiceController;
    private MusicService mService;
    private MediaControllerCompat mController;

    @Before
    public void createService() {
        // create runs onCreate, so the session and the notification manager exist before any test
        // step.
        mServiceController = Robolectric.buildService(MusicService.class).create();
        mService = mServiceController.get();
        mController = new MediaControllerCompat(mService, mService.getSessionToken());
    }

    /** Queues the tracks "&lt;section&gt;-1" and "&lt;section&gt;-2" of that section, and plays the first. */
    private void queueTwoAndPlayFirst(String section, String artUrl) {
        // Two tracks, so the skip buttons differ: the first track gets Next only, the second
        // Previous only.
        for (int i = 1; i <= 2; i++) {
            Bundle extras = new Bundle();
            extras.putString("__SECTION_ID__", section);
            extras.putString("__PLAYLIST_ID__", section + "-playlist");
            // The item id that the tap's deep link carries, as in item=item1.
            extras.putString("__UNFORMATTED_ID__", "item" + i);
            extras.putString("__LARGE_THUMBNAIL__", artUrl);
            mController.addQueueItem(new MediaDescriptionCompat.Builder()
                    .setMediaId(section + "-" + i)
                    .setTitle("Title " + i)
                    .setSubtitle("Artist " + i)
                    .setExtras(extras)
                    .build());
        }
        // The adds reach the session as posted commands, so they must run before playFromMediaId
        // looks the id up.
        idle();
        mController.getTransportControls().playFromMediaId(section + "-1", null);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification shown() {
        NotificationManager manager =
                (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when nothing is posted under that id or it was cancelled.
        return shadowOf(manager).getNotification(NOTIFICATION_ID);
    }

    private static List<String> labels(Notification notification) {
        List<String> labels = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            labels.add(action.title.toString());
        }
        return labels;
    }

    private void press(String label) throws Exception {
        // The notification is read afresh each time, since a change of state rebuilds it.
        int index = labels(shown()).indexOf(label);
        assertTrue(label + " is not shown", index >= 0);
        shown().actions[index].actionIntent.send();
        idle();
    }

    private int state() {
        return mController.getPlaybackState().getState();
    }

    @Test
    public void playingATrackShowsItsNotificationInTheForeground() {
        queueTwoAndPlayFirst("music", null);

        Notification notification = shadowOf(mService).getLastForegroundNotification();
        assertEquals("Title 1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artist 1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // On the first of two tracks while playing: Pause rather than Play, and Next but no
        // Previous.
        assertEquals(List.of("Pause", "Next"), labels(notification));
        NotificationManager manager = mService.getSystemService(NotificationManager.class);
        // The channel must exist and not be blocked, or the foreground notification would not be
        // seen.
        assertTrue(manager.getNotificationChannel(notification.getChannelId()).getImportance()
                > NotificationManager.IMPORTANCE_NONE);
    }

    @Test
    public void aSectionWithTheNotificationPlayerDisabledShowsNone() {
        queueTwoAndPlayFirst("podcasts", null);

        assertNull(shadowOf(mService).getLastForegroundNotification());
        assertNull(shown());
    }

    @Test
    public void theButtonsDriveTheSessionAndTheNotificationFollowsIt() throws Exception {
        queueTwoAndPlayFirst("music", null);

        press("Next");
        assertEquals("Title 2", shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // On the last track, Next is gone and Previous appears.
        assertEquals(List.of("Previous", "Pause"), labels(shown()));

        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        assertEquals(List.of("Previous", "Play"), labels(shown()));
        // A paused notification is not flagged ongoing.
        assertEquals(0, shown().flags & Notification.FLAG_ONGOING_EVENT);

        press("Play");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals(List.of("Previous", "Pause"), labels(shown()));
    }

    @Test
    public void stopOnALiveStreamWithNoBufferResetsIt() throws Exception {
        queueTwoAndPlayFirst("radio", null);

        press("Pause");
        // For "radio", Pause is expected to end in STATE_NONE, the state the reset action sets.
        assertEquals(PlaybackStateCompat.STATE_NONE, state());
    }

    @Test
    public void stopOnALiveStreamDropsTheForegroundAndKeepsTheNotification() throws Exception {
        queueTwoAndPlayFirst("tv", null);

        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        // For "tv", Pause ends in STOPPED: the service leaves the foreground, but the notification
        // stays and shows Play and Next.
        assertTrue(shadowOf(mService).isForegroundStopped());
        assertEquals(List.of("Play", "Next"), labels(shown()));
    }

    @Test
    public void anotherPlaylistGetsItsOwnButtonsOnce() throws Exception {
        queueTwoAndPlayFirst("music", null);
        // The second call adds two more tracks to the same queue, giving music-1, music-2,
        // radio-1, radio-2, and plays radio-1 at index 2.
        queueTwoAndPlayFirst("radio", null);

        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_NONE, state());
        // From index 2, Previous goes to index 1, music-2, whose title is Title 2.
        press("Previous");
        assertEquals("Title 2", shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void theTapOpensTheSplashScreenAtTheTrack() throws Exception {
        queueTwoAndPlayFirst("music", null);

        shown().contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashscreenActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("obvizo://#!section=music&item=item1", started.getDataString());
    }

    @Test
    public void fetchedArtBecomesTheLargeIcon() throws Exception {
        // A file: URI to a local drawable, resolved against the working directory.
        File art = new File("src/main/res/drawable/icon.png");
        queueTwoAndPlayFirst("music", art.toURI().toString());

        Bitmap expected = BitmapFactory.decodeFile(art.getPath());
        Notification built = shadowOf(mService).getLastForegroundNotification();
        // The notification built on play comes before the fetch ends, so its large icon is not the
        // art yet.
        assertEquals(24, built.getLargeIcon().getBitmap().getWidth());
        // Polls up to 100 times, 20 ms apart, about two seconds in all, idling each time so the
        // posted listener can republish the metadata and the notification is rebuilt.
        for (int i = 0; i < 100 && !expected.sameAs(shown().getLargeIcon().getBitmap()); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(expected.sameAs(shown().getLargeIcon().getBitmap()));
    }

    @Test
    public void destroyingTheServiceCancelsTheNotificationAndItsButtons() throws Exception {
        queueTwoAndPlayFirst("music", null);
        Notification notification = shown();

        // Runs onDestroy, which stops the notification and releases the session.
        mServiceController.destroy();
        assertNull(shown());
        // An old button pressed after destroy reaches nothing, so the last state, playing, stays.
        notification.actions[0].actionIntent.send();
        idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
    }
}
