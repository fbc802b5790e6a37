package com.milavan.silicium;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.KeyEvent;

public class BackgroundAudioService extends Service {
    static final String EXTRA_KEEP = "keep";
    private static final String CHANNEL_ID = "silicium_playback";
    private static final int NOTIF_ID = 1;
    private static final String ACTION_PLAY  = "silicium.transport.play";
    private static final String ACTION_PAUSE = "silicium.transport.pause";
    private static final String ACTION_STOP  = "silicium.transport.stop";
    private static final String CUSTOM_PLAY  = "silicium.play";
    private static final String CUSTOM_PAUSE = "silicium.pause";
    private static final String CUSTOM_STOP  = "silicium.stop";
    private MediaSession session;
    private PowerManager.WakeLock wakeLock;
    /**
     * Set in onCreate and cleared in onDestroy, so the static setTransportState can republish to
     * the live instance.
     */
    private static BackgroundAudioService running;
    /**
     * Static, so the engine's state is known even before an instance exists to show it.
     */
    private static boolean transportPlaying = false;
    private static boolean transportSong = false;
    /**
     * Raised by the plugin for each startForegroundService call and lowered here for each plain
     * start.
     */
    static int pendingStarts = 0;
    static boolean stopWanted = false;
    private boolean keep;
    /**
     * True once startForeground has run. It decides whether the notification may be reposted and
     * whether a button-only start should end.
     */
    private boolean foregrounded;

    static void setTransportState(boolean playing, boolean song) {
        transportPlaying = playing;
        // Pause is offered only for a playing song; setTransportState(false, true) leaves
        // transportSong false.
        transportSong = playing && song;
        if (running != null) running.publish(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        session = new MediaSession(this, "Silicium");
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay()  { button(PlaybackState.ACTION_PLAY); }
            @Override public void onPause() { button(PlaybackState.ACTION_PAUSE); }
            @Override public void onStop()  { button(PlaybackState.ACTION_STOP); }
            @Override public void onCustomAction(String action, Bundle extras) {
                if (CUSTOM_PLAY.equals(action)) button(PlaybackState.ACTION_PLAY);
                else if (CUSTOM_PAUSE.equals(action)) button(PlaybackState.ACTION_PAUSE);
                else if (CUSTOM_STOP.equals(action)) button(PlaybackState.ACTION_STOP);
            }
            // Headset and media keys are handled here directly. Only the first key-down is
            // forwarded; key-ups and repeats are consumed without acting, and other keys get the
            // session's default handling.
            @Override public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                KeyEvent ev = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (ev == null) return super.onMediaButtonEvent(mediaButtonIntent);
                switch (ev.getKeyCode()) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        if (ev.getAction() == KeyEvent.ACTION_DOWN
                                && ev.getRepeatCount() <= 0)
                            key(ev.getKeyCode());
                        return true;
                    default:
                        return super.onMediaButtonEvent(mediaButtonIntent);
                }
            }
        });
        session.setActive(true);
        running = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as a plain start with keep false.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action) || ACTION_PAUSE.equals(action) || ACTION_STOP.equals(action)) {
            button(ACTION_PLAY.equals(action) ? PlaybackState.ACTION_PLAY
                    : ACTION_PAUSE.equals(action) ? PlaybackState.ACTION_PAUSE
                    : PlaybackState.ACTION_STOP);
            // If the service was not yet foreground, this start only forwards the press and then
            // ends. A fresh instance still has keep false, so that press is ignored.
            if (!foregrounded) stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Guarded so the shared count cannot drop below zero on a start the plugin did not count.
        if (pendingStarts > 0) pendingStarts--;
        createChannel();
        keep = intent != null && intent.getBooleanExtra(EXTRA_KEEP, false);
        // Fills the session before the notification is built from it. No renotify, because the
        // service is not in the foreground yet.
        publish(false);
        Notification notification = buildNotification();
        // Entered even when a stop follows at once, since a service started with
        // startForegroundService must call startForeground.
        startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        foregrounded = true;
        // The plugin asked for a stop while starts were pending. The last of them stops the
        // service without taking the wake lock.
        if (stopWanted && pendingStarts == 0) {
            stopWanted = false;
            stopSelf();
            return START_NOT_STICKY;
        } else {
            acquireWakeLock();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Cleared first so setTransportState during teardown does not reach the released session.
        running = null;
        session.setActive(false);
        session.release();
        releaseWakeLock();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Quiesce the audio engine before the service goes away with the task.
        AudioEnginePlugin.quiesceForClose();
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * In off mode remote presses do nothing.
     */
    private void button(long pbAction) {
        if (!keep) return;
        AudioEnginePlugin.remoteButton(pbAction);
    }

    private void key(int keyCode) {
        if (!keep) return;
        AudioEnginePlugin.remoteKey(keyCode);
    }

    private void publish(boolean renotify) {
        long actions = 0;
        MediaMetadata.Builder smb = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Silicium")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, modeText());
        session.setMetadata(smb.build());
        PlaybackState.Builder psb = new PlaybackState.Builder();
        // Play is dimmed while playing and Stop is dimmed while stopped. The only session action
        // is ACTION_STOP while playing, otherwise none.
        if (keep) {
            if (transportPlaying) actions = PlaybackState.ACTION_STOP;
            custom(psb, CUSTOM_PLAY, "Play", transportPlaying ? R.drawable.silicium_ic_play_dim : R.drawable.silicium_ic_play);
            custom(psb, CUSTOM_STOP, "Stop", transportPlaying ? R.drawable.silicium_ic_stop : R.drawable.silicium_ic_stop_dim);
            if (transportSong)
                custom(psb, CUSTOM_PAUSE, "Pause", R.drawable.silicium_ic_pause);
        }
        session.setPlaybackState(psb
                .setActions(actions)
                .setState(transportPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_STOPPED,
                        PlaybackState.PLAYBACK_POSITION_UNKNOWN, transportPlaying ? 1f : 0f)
                .build());
        // Reposts only after startForeground, so no notification is posted early by an action-only
        // instance.
        if (renotify && foregrounded) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_ID, buildNotification());
        }
    }

    private static void custom(PlaybackState.Builder psb, String action, String name, int icon) {
        psb.addCustomAction(new PlaybackState.CustomAction.Builder(action, name, icon).build());
    }

    private String modeText() {
        return keep ? "Audio is playing in the background" : "Finishing audio…";
    }

    private Notification buildNotification() {
        Notification.MediaStyle style = new Notification.MediaStyle()
                .setMediaSession(session.getSessionToken());
        Notification.Builder b = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("Silicium")
                .setContentText(modeText())
                .setSmallIcon(R.drawable.silicium_ic_notif)
                .setOngoing(true)
                .setContentIntent(launchIntent())
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        if (keep) {
            b.addAction(action(transportPlaying ? R.drawable.silicium_ic_play_dim : R.drawable.silicium_ic_play, "Play", ACTION_PLAY));
            b.addAction(action(transportPlaying ? R.drawable.silicium_ic_stop : R.drawable.silicium_ic_stop_dim, "Stop", ACTION_STOP));
            if (transportSong) {
                b.addAction(action(R.drawable.silicium_ic_pause, "Pause", ACTION_PAUSE));
                // Indices follow the order of addAction: 0 Play, 1 Stop, 2 Pause.
                style.setShowActionsInCompactView(0, 1, 2);
            } else {
                style.setShowActionsInCompactView(0, 1);
            }
        }
        return b.setStyle(style).build();
    }

    private Notification.Action action(int icon, String title, String action) {
        // Each button's intent has its own action, so the three PendingIntents stay separate
        // despite sharing request code 0.
        Intent i = new Intent(this, BackgroundAudioService.class).setAction(action);
        PendingIntent pi = PendingIntent.getService(this, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(icon, title, pi).build();
    }

    private PendingIntent launchIntent() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        return PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void acquireWakeLock() {
        if (wakeLock == null) {
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "silicium:audio");
            // Not reference-counted, so a repeated acquire needs no matching release; the single
            // release in onDestroy frees it.
            wakeLock.setReferenceCounted(false);
        }
        // Acquired without a timeout; it is held until releaseWakeLock runs in onDestroy.
        if (!wakeLock.isHeld()) wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
    }

    private void createChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Created only when missing, so a channel that already exists keeps its current settings.
        if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setDescription("Keeps audio playing when the app is in the background.");
            nm.createNotificationChannel(channel);
        }
    }
}
