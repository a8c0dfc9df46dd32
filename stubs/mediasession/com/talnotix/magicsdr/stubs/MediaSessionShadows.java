// Stand-in for Android's media session service, which Robolectric lacks: Robolectric shadows
// (listed in robolectric.properties) that hand a controller's transport controls to its session's
// own callback, posted on the main looper, and let every controller of a session, also one built
// from the session's token, see that session's metadata, playback state and session activity.
package com.talnotix.magicsdr.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

public class MediaSessionShadows
{
    private static final Map<MediaSession.Token, Session> SESSIONS = new ConcurrentHashMap<>();

    private static Session sessionOf(MediaController controller)
    {
        return SESSIONS.get(controller.getSessionToken());
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession
    {
        @RealObject private MediaSession session;
        private MediaSession.Callback callback;
        private MediaMetadata metadata;
        private PlaybackState playbackState;
        private PendingIntent sessionActivity;

        @Implementation
        @Override
        protected void __constructor__(Context context, String tag)
        {
            super.__constructor__(context, tag);
            SESSIONS.put(session.getSessionToken(), this);
        }

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler)
        {
            this.callback = callback;
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata)
        {
            this.metadata = metadata;
        }

        @Implementation
        protected void setPlaybackState(PlaybackState playbackState)
        {
            this.playbackState = playbackState;
        }

        @Implementation
        protected void setSessionActivity(PendingIntent sessionActivity)
        {
            this.sessionActivity = sessionActivity;
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController
    {
        @RealObject private MediaController controller;

        @Implementation
        @Override
        protected MediaMetadata getMetadata()
        {
            return sessionOf(controller).metadata;
        }

        @Implementation
        @Override
        protected PlaybackState getPlaybackState()
        {
            return sessionOf(controller).playbackState;
        }

        @Implementation
        @Override
        protected PendingIntent getSessionActivity()
        {
            return sessionOf(controller).sessionActivity;
        }
    }

    @Implements(className = "android.media.session.MediaController$TransportControls")
    public static class Controls
    {
        @RealObject private Object controls;

        private void post(Consumer<MediaSession.Callback> call)
        {
            Session session = sessionOf(ReflectionHelpers.getField(controls, "this$0"));
            // With no callback set, the posted call throws NullPointerException, where Android
            // drops the command.
            new Handler(Looper.getMainLooper()).post(() -> call.accept(session.callback));
        }

        @Implementation
        protected void play()
        {
            post(MediaSession.Callback::onPlay);
        }

        @Implementation
        protected void pause()
        {
            post(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void stop()
        {
            post(MediaSession.Callback::onStop);
        }
    }
}
