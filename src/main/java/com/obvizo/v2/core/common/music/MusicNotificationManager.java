/*
 * Posts a media-style foreground notification for a MusicService, keeps it current, and receives
 * the broadcasts its buttons send. startNotification reads the latest metadata and playback state
 * from the session controller, builds the notification with createNotification, registers the
 * controller callback and this receiver, and starts the service in the foreground. From then on,
 * mCb rebuilds and re-posts the notification whenever the state or metadata changes. Button taps
 * come back as broadcasts restricted to this package, and onReceive forwards them to the session's
 * transport controls. createNotification refreshes the section, playlist and live-stream fields
 * that the receiver and the content intent then read, and stopNotification undoes the
 * registrations.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.core.common.utils.IntentUtils;
import com.obvizo.v2.core.common.utils.Utils;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * The class both builds the notification and acts as the receiver for its action buttons, so an
 * instance is registered with the service only while the notification is shown.
 */
public class MusicNotificationManager extends BroadcastReceiver {
    /**
     * The same id is used for notify, cancel and startForeground, so each rebuild replaces the
     * single notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 103;
    /**
     * All five action PendingIntents share this request code; they stay distinct because their
     * Intent actions differ, and actions are part of PendingIntent matching.
     */
    private static final int REQUEST_CODE = 100;

    /**
     * These actions are matched both in onReceive and in the IntentFilter built by
     * startNotification.
     */
    private static final String ACTION_NEXT = "com.obvizo.youconnect2.next";
    private static final String ACTION_PAUSE = "com.obvizo.youconnect2.pause";
    private static final String ACTION_PLAY = "com.obvizo.youconnect2.play";
    private static final String ACTION_PREV = "com.obvizo.youconnect2.prev";
    private static final String ACTION_STOP = "com.obvizo.youconnect2.stop";

    private final MusicService mMusicService;
    /**
     * updateSessionToken compares this against the service's current token to decide whether the
     * controller must be rebuilt.
     */
    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;

    /**
     * The latest state and metadata, set by startNotification or mCb; createNotification returns
     * null until both are non-null.
     */
    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;

    private final NotificationManagerCompat mNotificationManager;

    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    private final int mNotificationColor;

    /**
     * Recomputed on every build from the section's module type; it chooses Stop over Pause for the
     * play/pause button and disables the chronometer.
     */
    private boolean mIsLiveStream;

    /**
     * True while the notification is shown; it gates callback registration in updateSessionToken
     * and the teardown in stopNotification.
     */
    private boolean mNotificationDisplayed;

    /**
     * Read from the metadata extras on every build; mSectionId feeds the stop setting and the deep
     * link, and mPlaylistId is compared in startNotification.
     */
    private String mSectionId;
    private String mPlaylistId;

    /**
     * Registered by startNotification; each change updates the cached value and re-posts under
     * NOTIFICATION_ID, but posts nothing while either cached value is still null.
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
            mPlaybackState = state;
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
            // A stopped or empty state drops foreground status, passing false, where
            // stopNotification passes true.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                mMusicService.stopForegroundForMusicService(false);
            }
        }

        @Override
        public void onMetadataChanged(@NonNull final MediaMetadataCompat metadata) {
            mMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        // A destroyed session triggers a token re-check, so a new session from the service gets a
        // fresh controller; a RemoteException here is dropped.
        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                updateSessionToken();
            } catch (RemoteException ignore) {
            }
        }
    };

    public MusicNotificationManager(@NonNull MusicService service) throws RemoteException {

        mMusicService = service;
        // Runs while mNotificationDisplayed is still false, so it only creates the controller and
        // transport controls and registers no callback.
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(mMusicService);

        String pkg = mMusicService.getPackageName();

        // Pending Intents creation
        int pendingFlags = IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT);
        // setPackage limits each broadcast to this app.
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PAUSE).setPackage(pkg), pendingFlags);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PLAY).setPackage(pkg), pendingFlags);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_STOP).setPackage(pkg), pendingFlags);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PREV).setPackage(pkg), pendingFlags);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_NEXT).setPackage(pkg), pendingFlags);

        // Make sure to cancel any present notification
        mNotificationManager.cancelAll();

    }

    /**
     * Set and display the notification
     */
    public void startNotification(String sectionId, String playlistId) {
        // Both ids are required; if either is null the call does nothing.
        if (sectionId != null && playlistId != null) {

            // Check if notification are disabled for the section
            if (Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId)) {
                // A section with the player notification disabled never gets a notification or a
                // receiver.
                return;
            }

            // Pulled straight from the controller because mCb may not be registered yet to have
            // filled these in.
            mMetadata = mController.getMetadata();
            mPlaybackState = mController.getPlaybackState();
            // Saved before createNotification overwrites mPlaylistId from the new metadata, so the
            // check below compares against the previously shown playlist.
            String previousPlaylistId = mPlaylistId;

            // Create the notification
            Notification notification = createNotification();
            // Receivers are (re)registered only on the first display or when the playlist changes;
            // for example, playlist "A" shown and then "B" requested registers again, while a
            // second "A" only re-posts.
            if (!mNotificationDisplayed || !playlistId.equals(previousPlaylistId)) {
                if (notification != null) {
                    mController.registerCallback(mCb);

                    // Register to all required actions
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(ACTION_NEXT);
                    // Only one of Stop or Pause is listened for, matching the button
                    // addPlayPauseAction just chose from mIsLiveStream.
                    filter.addAction(mIsLiveStream ? ACTION_STOP : ACTION_PAUSE);
                    filter.addAction(ACTION_PLAY);
                    filter.addAction(ACTION_PREV);

                    if (mNotificationDisplayed) {
                        // The new playlist's filter replaces the old one instead of adding to it.
                        mMusicService.unregisterReceiver(this);
                    }
                    // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of onReceive.
                    ContextCompat.registerReceiver(mMusicService, this, filter,
                            ContextCompat.RECEIVER_NOT_EXPORTED);

                }
            }
            // Runs even when no re-registration happened, so a repeated call still refreshes the
            // foreground notification.
            if (notification != null) {
                mNotificationDisplayed = true;
                mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
            }
        }
    }

    /**
     * Create the notification channel and return its id
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName) {
        // Low importance posts without sound; the method runs on every build, and re-creating a
        // channel with an existing id does not reset the user's settings for it.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) GBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(channel);
        return channelId;
    }

    public void stopNotification() {
        // Teardown runs only when the notification is shown, in reverse order of
        // startNotification.
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            mMusicService.stopForegroundForMusicService(true);
            // unregisterReceiver throws IllegalArgumentException when the receiver isn't
            // registered, which the catch absorbs.
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ignore) {
                // ignore if the receiver is not registered.
            }
        }
    }

    public void setStarted(boolean started) {
        // Sets the flag without registering anything, which changes whether later start and stop
        // calls register or unregister.
        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Broadcasts without an action are ignored.
        if (action == null) {
            return;
        }
        switch (action) {
            case ACTION_PAUSE:
                mTransportControls.pause();
                break;
            case ACTION_PLAY: {
                // Play restarts by the cached metadata's media id; an invalid id sends nothing.
                String mediaId = mMetadata.getDescription().getMediaId();
                if (Utils.isStringValid(mediaId)) {
                    mTransportControls.playFromMediaId(mediaId, null);
                }
                break;
            }
            case ACTION_NEXT:
                mTransportControls.skipToNext();
                break;
            case ACTION_PREV:
                mTransportControls.skipToPrevious();
                break;
            case ACTION_STOP:
                // For live streams, a section setting chooses between the custom "ACTION_RESET"
                // session action and a plain stop.
                if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId)) {
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                } else {
                    mTransportControls.stop();
                }
                break;
            default:
                break;
        }
    }

    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        // The controller is rebuilt only when the token changes: null to non-null, or non-null to
        // a different value or to null; the same token leaves everything as is.
        if ((mSessionToken == null && freshToken != null) ||
                (mSessionToken != null && !mSessionToken.equals(freshToken))) {
            if (mController != null) {
                // The old controller's callback is removed first so it stops driving notification
                // updates.
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                // The callback is re-attached only while the notification is shown; otherwise
                // startNotification registers it later.
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    private PendingIntent createContentIntent() {
        // Tapping the notification opens the splash activity with the deep link as its data;
        // SINGLE_TOP reuses an instance already on top.
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink()));
        int flags = IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT);
        return PendingIntent.getActivity(mMusicService, REQUEST_CODE, openUI, flags);
    }

    private String createInternalLink() {
        String itemId = mMetadata.getString("__UNFORMATTED_ID__");
        // Returns an empty link when either id is missing; for example, section "news" and item
        // "42" give the custom scheme followed by "#!section=news&item=42".
        if (TextUtils.isEmpty(mSectionId) || TextUtils.isEmpty(itemId)) {
            return "";
        }
        return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME +
                        "#!section=%s&item=%s",
                mSectionId, itemId);
    }

    private Notification createNotification() {
        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }

        // String.valueOf turns a null section id into the text "null" for the settings lookup.
        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        SettingsConstants.ModuleType module = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId));
        mIsLiveStream = (module == SettingsConstants.ModuleType.LIVE);

        String notificationChannelId = "";
        if (Utils.hasOreo_API26()) {
            notificationChannelId = createNotificationChannel("media_channel", "gb_media_channel");
        } else {
            notificationChannelId = "media_channel";
        }
        // Notification channels are only supported on Android O+.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mMusicService, notificationChannelId);

        final MediaDescriptionCompat description = mMetadata.getDescription();

        Bitmap artBitmap = null;
        // Art comes from the cache for the large thumbnail URL, falls back to the audiotrack icon
        // on a cache miss, and uses the app icon when there is no URL.
        String artUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
        if (artUrl != null && !artUrl.isEmpty()) {
            artBitmap = AlbumArtCache.getInstance().getBigImage(artUrl);
            if (artBitmap == null) {
                artBitmap = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp);
            }
        } else {
            artBitmap = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon);
        }

        // This is the index of play/pause in the compact view: 1 when Previous is added before it,
        // otherwise 0.
        int playPauseActionIndex = 0;
        // If skip to previous action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous),
                    mPreviousIntent);
            playPauseActionIndex = 1;
        }

        addPlayPauseAction(notificationBuilder);

        // If skip to next action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next),
                    mNextIntent);
        }

        notificationBuilder.setColorized(true);

        // Linking the session token lets the system tie the notification to the media session; the
        // cancel button sends the media-button stop intent.
        notificationBuilder
                .setStyle(new MediaStyle()
                        .setShowActionsInCompactView(playPauseActionIndex)
                        .setMediaSession(mSessionToken)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(createActionIntent()))
                .setColor(mNotificationColor)
                .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent())
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(artBitmap);

        // Live streams have no meaningful elapsed time, so only on-demand media gets a
        // chronometer.
        if(!mIsLiveStream) {
            notificationBuilder.setUsesChronometer(true);
        }

        // This has to follow the chronometer setting above because it turns the chronometer off
        // when not playing.
        setNotificationPlaybackState(notificationBuilder);

        return notificationBuilder.build();
    }

    private PendingIntent createActionIntent() {
        // Media button broadcast used as the cancel button intent
        Intent cancelIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        cancelIntent.setPackage(mMusicService.getPackageName());
        // Request code 0 keeps this intent apart from the REQUEST_CODE ones.
        cancelIntent.putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        return PendingIntent.getBroadcast(mMusicService, 0, cancelIntent,
                IntentUtils.getPendingIntentFlags(0));
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String labelAction;
        int iconRes;
        PendingIntent pendingIntent;
        // While playing, the label is always "pause", but live streams get the stop icon and
        // mStopIntent.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            labelAction = mMusicService.getString(R.string.label_pause);
            iconRes = mIsLiveStream
                    ? R.drawable.ic_stop_white_24dp
                    : R.drawable.ic_pause_white_24dp;
            pendingIntent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            labelAction = mMusicService.getString(R.string.label_play);
            iconRes = R.drawable.ic_play_arrow_white_24dp;
            pendingIntent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(iconRes,
                labelAction,
                pendingIntent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        // When there is no state or the notification isn't flagged as shown, foreground status is
        // dropped and the builder keeps its earlier timing settings.
        if (mPlaybackState == null || !mNotificationDisplayed) {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {
            // Backdating "when" by the position makes the chronometer show elapsed time; at
            // position 30000 ms, when is now minus 30 s and the display reads 0:30.
            builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
                    .setShowWhen(true);
            if(!mIsLiveStream) {
                builder.setUsesChronometer(true);
            }
        } else {
            builder.setWhen(0)
                    .setShowWhen(false)
                    .setUsesChronometer(false);
        }

        // Ongoing only while playing, so a paused or stopped notification can be swiped away.
        builder.setOngoing(mPlaybackState.getState() ==
                PlaybackStateCompat.STATE_PLAYING);
    }

}
