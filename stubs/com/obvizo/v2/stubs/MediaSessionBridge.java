/*
 * Everything is routed through SESSIONS, which getSessionToken fills and which release or the
 * Robolectric reset empties. Controllers look their session up by token on every call. Every
 * message crosses by a post to a handler, so a test must idle that looper to see it.
 */
package com.obvizo.v2.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for Android's media session service, which is not part of this project and which
 * Robolectric leaves as a do-nothing proxy. These shadows, named in robolectric.properties, join a
 * session and the controllers made from its token in the one process: what the session publishes
 * (its metadata, its flags, its release) reaches those controllers, and their commands reach the
 * session's callback. Once the session is released, its controllers read and reach nothing.
 */
public final class MediaSessionBridge {
    /**
     * Keyed by identity: only the very token object a session handed out finds it, unlike Android,
     * where a token still reaches its session after being parcelled.
     */
    private static final Map<MediaSession.Token, Session> SESSIONS = new IdentityHashMap<>();

    private MediaSessionBridge() {
    }

    private static Handler orMyLooper(Handler handler) {
        return handler != null ? handler : new Handler(Looper.myLooper());
    }

    @Implements(MediaSession.class)
    public static class Session {
        @RealObject
        private MediaSession mRealSession;
        private MediaSession.Callback mCallback;
        private Handler mCallbackHandler;
        private MediaMetadata mMetadata;
        private int mFlags;
        private final Map<MediaController.Callback, Handler> mControllerCallbacks = new LinkedHashMap<>();

        @Resetter
        public static void reset() {
            SESSIONS.clear();
        }

        /**
         * A session becomes reachable only once its token is first asked for, unlike Android,
         * where the session registers with the system service when it is created.
         */
        @Implementation
        protected MediaSession.Token getSessionToken() {
            MediaSession.Token token = reflector(SessionReflector.class, mRealSession).getSessionToken();
            SESSIONS.put(token, this);
            return token;
        }

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            mCallback = callback;
            mCallbackHandler = orMyLooper(handler);
        }

        @Implementation
        protected void setFlags(int flags) {
            mFlags = flags;
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            mMetadata = metadata;
            mControllerCallbacks.forEach((callback, handler) ->
                    handler.post(() -> callback.onMetadataChanged(metadata)));
        }

        @Implementation
        protected void release() {
            SESSIONS.values().remove(this);
            mControllerCallbacks.forEach((callback, handler) -> handler.post(callback::onSessionDestroyed));
            mControllerCallbacks.clear();
            mCallback = null;
        }

        /** Hands a controller's command to the session's callback, on the callback's thread. */
        void dispatch(Consumer<MediaSession.Callback> command) {
            MediaSession.Callback callback = mCallback;
            if (callback != null) {
                mCallbackHandler.post(() -> command.accept(callback));
            }
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        MediaSession.Token getSessionToken();
    }

    @Implements(MediaController.class)
    public static class Controller {
        @RealObject
        private MediaController mRealController;

        @Implementation
        protected MediaMetadata getMetadata() {
            Session session = sessionOf(mRealController);
            return session == null ? null : session.mMetadata;
        }

        @Implementation
        protected long getFlags() {
            Session session = sessionOf(mRealController);
            return session == null ? 0 : session.mFlags;
        }

        @Implementation
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            Session session = sessionOf(mRealController);
            if (session != null) {
                session.mControllerCallbacks.put(callback, orMyLooper(handler));
            }
        }

        @Implementation
        protected void unregisterCallback(MediaController.Callback callback) {
            Session session = sessionOf(mRealController);
            if (session != null) {
                session.mControllerCallbacks.remove(callback);
            }
        }

        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
            dispatch(mRealController, callback -> callback.onCommand(command, args, cb));
        }
    }

    /** The live session that handed out this controller's token, or null. */
    private static Session sessionOf(MediaController controller) {
        return SESSIONS.get(controller.getSessionToken());
    }

    private static void dispatch(MediaController controller, Consumer<MediaSession.Callback> command) {
        Session session = sessionOf(controller);
        if (session != null) {
            session.dispatch(command);
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class TransportControls {
        @RealObject
        private MediaController.TransportControls mRealControls;

        private void dispatch(Consumer<MediaSession.Callback> command) {
            MediaSessionBridge.dispatch(ReflectionHelpers.getField(mRealControls, "this$0"), command);
        }

        @Implementation
        protected void pause() {
            dispatch(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void stop() {
            dispatch(MediaSession.Callback::onStop);
        }

        @Implementation
        protected void skipToNext() {
            dispatch(MediaSession.Callback::onSkipToNext);
        }

        @Implementation
        protected void skipToPrevious() {
            dispatch(MediaSession.Callback::onSkipToPrevious);
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            dispatch(callback -> callback.onPlayFromMediaId(mediaId, extras));
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            dispatch(callback -> callback.onCustomAction(action, args));
        }
    }
}
