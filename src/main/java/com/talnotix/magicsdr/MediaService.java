/*
 * Runs as a Qt-backed Android service that owns a MediaSession and turns play, pause and stop
 * requests into calls to the three native playback functions. The requests come from native code
 * through the static methods, from media buttons, from the notification's broadcasts, from
 * audio-focus changes and from headphone unplugging. Most of these go through the session's
 * transport controls, so mediaSessionCallback is where playback state is tracked, audio focus is
 * requested or given up, the title is updated and the notification moves in or out of foreground.
 * The static entry points reach the live object through m_instance, so the service must have been
 * created before they are called. onStartCommand builds the USB helper whose descriptor and IDs
 * the static getters expose.
 */
package com.talnotix.magicsdr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import org.qtproject.qt.android.bindings.QtService;

public class MediaService extends QtService
{
    /**
     * Set to the running service in onCreate and cleared in onDestroy; the static methods below
     * dereference it directly, so they need a created service.
     */
    public static MediaService m_instance;
    public static final String TAG = "MediaService";

    public MediaSession mediaSession;
    /**
     * One builder is reused for every state change, and only the state set on it differs between
     * builds; the advertised actions stay fixed at stop, pause, play and play/pause.
     */
    private final PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE
                    | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_PAUSE);
    /**
     * Reused across updates, so keys stay until overwritten; updateMetadataFromTrack rewrites
     * title, album, artist and duration on each call.
     */
    private final MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();

    private NotificationManager mNotificationManager;
    private final int NOTIFICATION_ID = 404;
    private final String NOTIFICATION_DEFAULT_CHANNEL_ID = "default_channel";

    private BroadcastReceiver mBroadcastReceiver = null;
    private static final String CUSTOM_ACTION_CLOSE = "org.qtproject.qt6androidservice.CUSTOM_CLOSE";
    private static final String CUSTOM_ACTION_PLAY  = "org.qtproject.qt6androidservice.CUSTOM_PLAY";
    private static final String CUSTOM_ACTION_PAUSE = "org.qtproject.qt6androidservice.CUSTOM_PAUSE";
    /**
     * Put into the notification title; startPlay sets it before sending play, so the title built
     * in onPlay includes it.
     */
    public String deviceName = "";

    private AudioFocusRequest audioFocusRequest;
    private AudioManager audioManager;
    /**
     * True while focus is held or being requested. onPlay checks it to avoid asking twice, and
     * onStop checks it to decide whether to abandon focus.
     */
    private boolean audioFocusRequested = false;
    // Set when a transient focus loss pauses playback: focus is then kept, so AUDIOFOCUS_GAIN can
    // resume it.
    private boolean resumeOnFocusGain = false;

    /**
     * Created in onStartCommand; it stays null before then, or when construction threw, and the
     * USB getters then return -1.
     */
    private USBPermission usbPermission = null;

    /**
     * Asks again for permission on each attached USB device; does nothing until onStartCommand has
     * created the helper.
     */
    public static void refreshUsbDevices()
    {
        if (m_instance.usbPermission != null) {
            m_instance.usbPermission.refreshUsbDevices();
        }
    }
    /**
     * Returns the descriptor of the last USB device opened after a grant, or -1 when there is no
     * helper or no device has been opened yet; getVID and getPID follow the same rule.
     */
    public static int getFD()
    {
        if (m_instance.usbPermission != null) {
            return m_instance.usbPermission.getFD();
        }

        return -1;
    }

    public static int getVID()
    {
        if (m_instance.usbPermission != null) {
            return m_instance.usbPermission.getVID();
        }

        return -1;
    }

    public static int getPID()
    {
        if (m_instance.usbPermission != null) {
            return m_instance.usbPermission.getPID();
        }

        return -1;
    }

    /**
     * The device name is stored before play is sent so that onPlay, reached through the session
     * controller, puts it into the title.
     */
    public static void startPlay(String devStr)
    {
      m_instance.deviceName = devStr;
      m_instance.mediaSession.getController().getTransportControls().play();
    }

    public static void pausePlay()
    {
      m_instance.mediaSession.getController().getTransportControls().pause();
    }

    public static void stopPlay()
    {
      m_instance.mediaSession.getController().getTransportControls().stop();
    }

    /**
     * Sends pause, not stop, so the service keeps running and the paused notification stays
     * posted.
     */
    public static void stopRadioPlay()
    {
      m_instance.mediaSession.getController().getTransportControls().pause();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        m_instance = this;

        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_DEFAULT_CHANNEL_ID,
                                                                          TAG,
                                                                          NotificationManager.IMPORTANCE_DEFAULT);
        // With the sound cleared, every notification posted on this channel is silent, including
        // the reposts made on each state change.
        notificationChannel.setSound(null, null);

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.createNotificationChannel(notificationChannel);

        AudioAttributes audioAttrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();

        // Full-gain request. Since delayed gain is not accepted, requestAudioFocus answers granted
        // or failed at once. With willPauseWhenDucked the system sends
        // AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK to the listener instead of ducking, and the listener
        // pauses.
        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setOnAudioFocusChangeListener(this.audioFocusChangeListener)
                                        .setAcceptsDelayedFocusGain(false).setWillPauseWhenDucked(true)
                                        .setAudioAttributes(audioAttrs).build();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mediaSession = new MediaSession(this, TAG);
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mediaSession.setCallback(this.mediaSessionCallback);

        Context context = getApplicationContext();
        Intent sessionActivityIntent = new Intent(context, MainActivity.class);

        // The session activity opens MainActivity, and getNotification reads it back through the
        // controller as the notification's tap target.
        PendingIntent pi = PendingIntent.getActivity(context, 0, sessionActivityIntent, PendingIntent.FLAG_IMMUTABLE);
        mediaSession.setSessionActivity(pi);

        mBroadcastReceiver = new CustomBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(CUSTOM_ACTION_CLOSE);
        filter.addAction(CUSTOM_ACTION_PLAY);
        filter.addAction(CUSTOM_ACTION_PAUSE);
        // Receives the close, play and pause broadcasts. The receiver is not exported, which is
        // why the delete intent built in getNotification is limited to this package.
        registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mediaSession.release();

        unregisterReceiver(mBroadcastReceiver);

        // After this, the static entry points fail until the next onCreate.
        m_instance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try {
            // A new helper is built on every start command, and onPlay sends one each time
            // playback starts from a non-playing state, so each such play re-registers a
            // permission receiver and asks again for every attached device.
            usbPermission = new USBPermission(this.getApplicationContext());
        } catch(Exception e) {
            usbPermission = null;
            e.printStackTrace();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bound client gets the session token and can build its own MediaController from it.
        return new MediaServiceBinder();
    }

    public class MediaServiceBinder extends Binder {
        public MediaSession.Token getMediaSessionToken() {
            return mediaSession.getSessionToken();
        }
    }

    /**
     * AudioFocus
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                // Play goes through onPlay. After a transient-loss pause, audioFocusRequested is
                // false, so onPlay requests focus again before restarting the native playback.
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.i(TAG, "AUDIOFOCUS_GAIN");
                    mediaSession.getController().getTransportControls().play();
                    break;
                // Pauses through the session, and onPause abandons focus unless resumeOnFocusGain
                // is still set. It also calls the native stop directly, while the session state
                // stays at paused rather than stopped.
                case AudioManager.AUDIOFOCUS_LOSS:
                    mediaSession.getController().getTransportControls().pause();
                    stopPlayback ();
                    break;
                // resumeOnFocusGain is set before pausing so that onPause keeps focus and a later
                // AUDIOFOCUS_GAIN can restart playback.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.i(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    resumeOnFocusGain = true;
                    mediaSession.getController().getTransportControls().pause();
                    break;
                // Any other change, such as AUDIOFOCUS_LOSS_TRANSIENT, gets the same pause that
                // keeps focus.
                default:
                    Log.i(TAG, "onAudioFocusChange default");
                    resumeOnFocusGain = true;
                    mediaSession.getController().getTransportControls().pause();
                    break;
            }
        }
    };

    /**
     * Handle ACTION_AUDIO_BECOMING_NOISY by stopping the playback.
     */
    private final BroadcastReceiver becomingNoisyReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // This broadcast fires when audio output is about to move to the speaker, for
                    // example when headphones are unplugged. The receiver is registered only while
                    // playing, and it sends stop, which also ends the service.
                    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                        // Stop the playback
                        mediaSession.getController().getTransportControls().stop();
                    }
                }
            };

    /**
     * Media Session Callbacks, where all external clients control the player.
     */
    private MediaSession.Callback mediaSessionCallback =
            new MediaSession.Callback() {

                private Uri currentUri;
                // Holds the last state this callback applied, starting at stopped. Each handler
                // returns early when already in its target state, which keeps registration and
                // unregistration of becomingNoisyReceiver paired.
                int currentState = PlaybackState.STATE_STOPPED;
                @Override
                public void onPlay() {
                    if (currentState == PlaybackState.STATE_PLAYING) {
                        return;
                    }

                    // Makes this a started service, so it keeps running when clients unbind until
                    // onStop calls stopSelf; this start also runs onStartCommand.
                    startService(new Intent(getApplicationContext(), MediaService.class));

                    // The flag is set before the request, so a second play does not request focus
                    // again. If focus is refused, the flag is cleared so the next play asks again,
                    // nothing below runs and currentState and the title keep their old values.
                    if (!audioFocusRequested) {
                        audioFocusRequested = true;

                        if (audioManager.requestAudioFocus(audioFocusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            audioFocusRequested = false;
                            return;
                        }
                    }
                    // A successful play clears any pending resume, so a later pause abandons focus
                    // unless a new transient loss sets the flag again.
                    resumeOnFocusGain = false;

                    // getNotification reads the title back through the controller and dereferences
                    // the metadata directly, so the metadata must be set before
                    // refreshNotificationAndForegroundStatus runs.
                    updateMetadataFromTrack(PlaybackState.STATE_PLAYING);

                    mediaSession.setActive(true);

                    // Registered only after focus is granted; onPause or onStop unregisters it
                    // when leaving the playing state.
                    registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), Context.RECEIVER_NOT_EXPORTED);

                    startPlayback();

                    // No position is tracked, so it is reported as unknown with normal speed.
                    mediaSession.setPlaybackState(stateBuilder.setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f).build());

                    currentState = PlaybackState.STATE_PLAYING;
                    refreshNotificationAndForegroundStatus(currentState);
                }

                @Override
                public void onPause() {
                    if (currentState == PlaybackState.STATE_PAUSED) {
                        return;
                    }

                    // Only a playing session is paused. A pause sent while stopped changes
                    // nothing, so pausing before any play is ignored.
                    if (currentState == PlaybackState.STATE_PLAYING) {
                        pausePlayback ();
                        unregisterReceiver(becomingNoisyReceiver);

                        // Clearing the flag makes the next onPlay request focus again, including
                        // the play sent on AUDIOFOCUS_GAIN after a transient loss. Focus is kept
                        // through a transient loss, so that gain can come; any other pause
                        // abandons it.
                        audioFocusRequested = false;
                        if (!resumeOnFocusGain) {
                            audioManager.abandonAudioFocusRequest(audioFocusRequest);
                        }

                        mediaSession.setPlaybackState(stateBuilder.setState(PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f).build());

                        currentState = PlaybackState.STATE_PAUSED;
                        updateMetadataFromTrack(PlaybackState.STATE_PAUSED);
                        refreshNotificationAndForegroundStatus(currentState);
                    }
                }

                @Override
                public void onSkipToNext() {
                }

                @Override
                public void onSkipToPrevious() {
                }

                @Override
                public void onStop() {
                    if (currentState == PlaybackState.STATE_STOPPED) {
                        return;
                    }

                    // The native stop runs whether playback was playing or paused.
                    stopPlayback ();

                    // The receiver is only registered while playing; onPause already removed it
                    if (currentState == PlaybackState.STATE_PLAYING) {
                        unregisterReceiver(becomingNoisyReceiver);
                    }

                    // Focus can still be held after a transient-loss pause, when
                    // audioFocusRequested is false but resumeOnFocusGain is true, so either flag
                    // triggers the abandon. Both are cleared so a later gain cannot restart
                    // playback.
                    if (audioFocusRequested || resumeOnFocusGain) {
                        audioFocusRequested = false;
                        resumeOnFocusGain = false;
                        audioManager.abandonAudioFocusRequest(audioFocusRequest);
                    }

                    mediaSession.setActive(false);
                    mediaSession.setPlaybackState(stateBuilder.setState(PlaybackState.STATE_STOPPED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f).build());

                    currentState = PlaybackState.STATE_STOPPED;
                    updateMetadataFromTrack(PlaybackState.STATE_STOPPED);
                    // Stopped falls to the default branch, which leaves foreground and removes the
                    // notification.
                    refreshNotificationAndForegroundStatus(currentState);

                    // Stop the service
                    stopSelf();
                }

                /**
                 * Updates metadata from track
                 */
                private void updateMetadataFromTrack(int state) {

                    // Paused and stopped give the same title, and any other state gives an empty
                    // one. For example, deviceName "X" while playing gives "MagicSDR X ( STARTED
                    // )".
                    if (state == PlaybackState.STATE_PLAYING)
                    {
                        metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, "MagicSDR " + deviceName + " ( STARTED )" );
                    }
                    else
                    if (state == PlaybackState.STATE_PAUSED)
                    {
                        metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, "MagicSDR " + deviceName + " ( STOPPED )" );
                    }
                    else
                    if (state == PlaybackState.STATE_STOPPED)
                    {
                        metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, "MagicSDR " + deviceName + " ( STOPPED )" );
                    }
                    else
                    {
                        metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, "" );
                    }

                    metadataBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM,  "");
                    metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, "");
                    // Duration -1 means no length is given for the stream.
                    metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, -1);

                    mediaSession.setMetadata(metadataBuilder.build());
                }
            };

    /**
     * Playing puts the service in foreground with the notification. Paused reposts the
     * notification and then leaves foreground while keeping it, so it can be swiped away, and
     * swiping sends the close broadcast. Any other state leaves foreground and removes the
     * notification.
     */
    private void refreshNotificationAndForegroundStatus(int playbackState) {
        switch (playbackState) {
            case PlaybackState.STATE_PLAYING: {
                startForeground(NOTIFICATION_ID, getNotification(playbackState));
                break;
            }
            case PlaybackState.STATE_PAUSED: {
                mNotificationManager.notify(NOTIFICATION_ID, getNotification(playbackState));
                stopForeground(false);
                break;
            }
            default: {
                stopForeground(true);
                break;
            }
        }
    }

    /**
     * Builds the notification from the session's current metadata and session activity, so callers
     * must have set the metadata first.
     */
    private Notification getNotification(int playbackState) {
        MediaController controller = mediaSession.getController();
        MediaDescription description = controller.getMetadata().getDescription();

        Notification.Builder builder = new Notification.Builder(this);

        // Set Notification Content Information
        builder
            .setContentTitle(description.getTitle())
            .setContentText(description.getSubtitle())
            .setSubText(description.getDescription())
            .setLargeIcon(description.getIconBitmap())

            // Set app to open when notification is tapped
            .setContentIntent(controller.getSessionActivity())

            .setVisibility(Notification.VISIBILITY_PUBLIC);

        // Stop the service when the notification is swiped away
        Intent closeIntent = new Intent(CUSTOM_ACTION_CLOSE);
        closeIntent.setPackage(getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT means each build reuses and updates the same
        // broadcast PendingIntent.
        builder.setDeleteIntent(PendingIntent.getBroadcast(this, 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // The builder gets no actions, so the compact view gets an empty index list.
        int[] actionsInCompact = new int[0];

        Notification.MediaStyle mediaStyle = new Notification.MediaStyle()
                .setShowActionsInCompactView(actionsInCompact)
                .setMediaSession(mediaSession.getSessionToken());

        builder.setStyle(mediaStyle);
        builder.setSmallIcon(R.drawable.notif_icon);
        builder.setShowWhen(false);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setOnlyAlertOnce(true);
        builder.setChannelId(NOTIFICATION_DEFAULT_CHANNEL_ID);

        return builder.build();
    }

    /**
     * Turns the three custom broadcasts into transport-control calls, so they pass through the
     * same callback checks as other controls; other actions are ignored.
     */
    public class CustomBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ( CUSTOM_ACTION_PLAY.equals(action)) {
                mediaSession.getController().getTransportControls().play();
            } else if ( CUSTOM_ACTION_PAUSE.equals(action)) {
                mediaSession.getController().getTransportControls().pause();
            } else if ( CUSTOM_ACTION_CLOSE.equals(action)) {
                mediaSession.getController().getTransportControls().stop();
            }
        }
    }

    /**
     * Implemented in native code. They are called from the session callback, and stopPlayback is
     * also called directly on a permanent focus loss.
     */
    public static native void startPlayback ();
    public static native void pausePlayback ();
    public static native void stopPlayback ();
}
