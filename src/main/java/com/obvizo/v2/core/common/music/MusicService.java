/*
 * Browser clients and controllers reach the service through the session token set in onCreate, and
 * their queue adds, play-from-id, skips, pause, stop and reset commands arrive in SessionCallback.
 * Playing a track goes through play. It turns the queue item's description and extras into session
 * metadata, sets the playing state, and starts an art fetch when the art is not cached. It then
 * asks the notification manager to show the track's section and playlist. mQueue, mCurrentIndex
 * and mMetadata are the shared state: setState reads the index and queue size to choose the skip
 * actions, and the art callback checks mMetadata to drop stale results.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import java.util.ArrayList;
import java.util.List;

/**
 * The music service: holds the media session, whose queue holds the tracks, plays them on the
 * session's commands and shows them in the media notification.
 */
public class MusicService extends MediaBrowserServiceCompat {
    private static final String MEDIA_ROOT_ID = "__ROOT__";
    private static final String ACTION_RESET = "ACTION_RESET";
    private static final String LARGE_THUMBNAIL = "__LARGE_THUMBNAIL__";
    /** The keys of a track's extras that its metadata carries on. */
    private static final String[] TRACK_KEYS = {
            "__SECTION_ID__", "__PLAYLIST_ID__", LARGE_THUMBNAIL, "__UNFORMATTED_ID__"};

    private final List<MediaSessionCompat.QueueItem> mQueue = new ArrayList<>();
    /**
     * Minus one until a track is played; setState then offers no Previous, and offers Next
     * whenever the queue holds at least one item, since -1 < size - 1 holds for any size of 1 or
     * more.
     */
    private int mCurrentIndex = -1;
    /**
     * The last metadata that play published; the art callback compares against it by identity.
     */
    private MediaMetadataCompat mMetadata;

    private MediaSessionCompat mSession;
    private MusicNotificationManager mMusicNotificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "MusicService");
        // Without this flag, MediaControllerCompat refuses addQueueItem, so no queue could be
        // built.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        mSession.setCallback(new SessionCallback());
        // The token is set before the notification manager is built from this service.
        setSessionToken(mSession.getSessionToken());
        try {
            mMusicNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            // onCreate cannot throw the checked RemoteException, so it is rethrown unchecked and
            // the service fails to start.
            throw new IllegalStateException("Could not create the music notification", e);
        }
    }

    @Override
    public void onDestroy() {
        // The notification is stopped first, while the session is still live; only then is the
        // session released.
        mMusicNotificationManager.stopNotification();
        mSession.release();
        super.onDestroy();
    }

    /**
     * Forwarders to the Service methods, for callers outside this class.
     */
    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid,
                                 @Nullable Bundle rootHints) {
        // Every client gets the same root, whatever its package or hints.
        return new BrowserRoot(MEDIA_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId,
                               @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // The queue is listed whatever parentId is asked for, each item marked playable; an empty
        // queue gives an empty list.
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        for (MediaSessionCompat.QueueItem item : mQueue) {
            items.add(new MediaBrowserCompat.MediaItem(item.getDescription(),
                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        result.sendResult(items);
    }

    private void play(int index) {
        // The index must lie inside the queue, or get throws; every caller checks it first. It is
        // stored before setState, which reads it.
        mCurrentIndex = index;
        MediaDescriptionCompat track = mQueue.get(index).getDescription();
        // A track without extras uses an empty bundle, so each getString below gives null instead
        // of failing.
        Bundle extras = track.getExtras() != null ? track.getExtras() : Bundle.EMPTY;
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, track.getMediaId())
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, track.getTitle())
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, track.getSubtitle());
        // Each of TRACK_KEYS is copied across as a string; an absent key is put with a null value.
        for (String key : TRACK_KEYS) {
            builder.putString(key, extras.getString(key));
        }
        // Kept final so the art callback can capture it and check that it is still the current
        // track's.
        final MediaMetadataCompat metadata = builder.build();
        mMetadata = metadata;
        mSession.setMetadata(metadata);
        setState(PlaybackStateCompat.STATE_PLAYING);

        String artUrl = extras.getString(LARGE_THUMBNAIL);
        // Art already cached is not fetched again, and a null or empty URL fetches nothing.
        if (artUrl != null && !artUrl.isEmpty()
                && AlbumArtCache.getInstance().getBigImage(artUrl) == null) {
            // Once the art is kept, the same metadata again rebuilds the notification with it.
            AlbumArtCache.getInstance().fetch(artUrl, (url, bitmap) -> {
                // If another track was played meanwhile, mMetadata is a different object, so the
                // fetched art does not bring the old track back.
                if (mMetadata == metadata) {
                    mSession.setMetadata(metadata);
                }
            });
        }
        // Either id may be null when the extras lack it.
        mMusicNotificationManager.startNotification(extras.getString("__SECTION_ID__"),
                extras.getString("__PLAYLIST_ID__"));
    }

    /** Sets the state, with the skip actions that the current track's place in the queue allows. */
    private void setState(int state) {
        // Play, pause, stop and play-from-id are always offered; the skips depend on the index.
        // With two tracks, index 0 gets Next only and index 1 gets Previous only. The position is
        // always 0, at speed 1.
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
        if (mCurrentIndex > 0) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (mCurrentIndex < mQueue.size() - 1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, 0, 1f)
                .build());
    }

    private final class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onAddQueueItem(MediaDescriptionCompat description) {
            // The queue id is the size before the add, so ids run 0, 1, 2 in adding order; the
            // same media id may be queued twice.
            mQueue.add(new MediaSessionCompat.QueueItem(description, mQueue.size()));
            // The session gets a copy, so later adds to mQueue do not change the list it already
            // holds.
            mSession.setQueue(new ArrayList<>(mQueue));
            // Browser clients subscribed to the root reload their children, which are the queue.
            notifyChildrenChanged(MEDIA_ROOT_ID);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // The first item with that media id is played; an unknown id changes nothing.
            for (int i = 0; i < mQueue.size(); i++) {
                if (mQueue.get(i).getDescription().getMediaId().equals(mediaId)) {
                    play(i);
                    return;
                }
            }
        }

        @Override
        public void onSkipToNext() {
            // At the last track this does nothing; setState has already left Next out.
            if (mCurrentIndex + 1 < mQueue.size()) {
                play(mCurrentIndex + 1);
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (mCurrentIndex > 0) {
                play(mCurrentIndex - 1);
            }
        }

        @Override
        public void onPause() {
            // Only the state changes; the track, the index and the zero position stay.
            setState(PlaybackStateCompat.STATE_PAUSED);
        }

        @Override
        public void onStop() {
            setState(PlaybackStateCompat.STATE_STOPPED);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // A live stream whose section keeps no buffer when stopped: the next play starts afresh.
            if (ACTION_RESET.equals(action)) {
                // The track and index are left as they are; only the state changes.
                setState(PlaybackStateCompat.STATE_NONE);
            }
        }
    }
}
