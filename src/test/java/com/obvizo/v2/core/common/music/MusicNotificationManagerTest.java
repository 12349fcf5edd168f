package com.obvizo.v2.core.common.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicNotificationManagerTest {
    private static final int NOTIFICATION_ID = 103;

    private ServiceController<MusicService> mServiceController;
    private MusicService mService;
    private MediaControllerCompat mController;

    @Before
    public void createService() {
        mServiceController = Robolectric.buildService(MusicService.class).create();
        mService = mServiceController.get();
        mController = new MediaControllerCompat(mService, mService.getSessionToken());
    }

    /** Queues the tracks "&lt;section&gt;-1" and "&lt;section&gt;-2" of that section, and plays the first. */
    private void queueTwoAndPlayFirst(String section, String artUrl) {
        for (int i = 1; i <= 2; i++) {
            Bundle extras = new Bundle();
            extras.putString("__SECTION_ID__", section);
            extras.putString("__PLAYLIST_ID__", section + "-playlist");
            extras.putString("__UNFORMATTED_ID__", "item" + i);
            extras.putString("__LARGE_THUMBNAIL__", artUrl);
            mController.addQueueItem(new MediaDescriptionCompat.Builder()
                    .setMediaId(section + "-" + i)
                    .setTitle("Title " + i)
                    .setSubtitle("Artist " + i)
                    .setExtras(extras)
                    .build());
        }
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
        return shadowOf(manager).getNotification(NOTIFICATION_ID);
    }

    private static List<String> labels(Notification notification) {
        List<String> labels = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            labels.add(action.title.toString());
        }
        return labels;
    }

    @Test
    public void playingATrackShowsItsNotificationInTheForeground() {
        queueTwoAndPlayFirst("music", null);

        Notification notification = shadowOf(mService).getLastForegroundNotification();
        assertEquals("Title 1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artist 1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(List.of("Pause", "Next"), labels(notification));
    }

    @Test
    public void aSectionWithTheNotificationPlayerDisabledShowsNone() {
        queueTwoAndPlayFirst("podcasts", null);

        assertNull(shadowOf(mService).getLastForegroundNotification());
        assertNull(shown());
    }
}
