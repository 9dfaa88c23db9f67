package com.renleren.common.utils;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.renleren.common.CFApp;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;

import de.greenrobot.event.EventBus;

/**
 * Plays audio files one after another through one shared MediaPlayer, and posts an
 * {@link AudioPlayerNotification} on EventBus at every change, so that buttons can show the state.
 * A file missing on disk is played from the APK's assets under the same name.
 */
public class AudioPlayer {

    private static final String TAG = CodeUtils.getTag(AudioPlayer.class);

    private static MediaPlayer player;
    /**
     * The file playing or paused; null when nothing plays, which is how queueFile knows to start
     * at once.
     */
    private static File current;
    private static final Queue<File> queue = new ArrayDeque<>();

    protected AudioPlayer() {
    }

    /** Stops playing and drops the queue. */
    public static void stop() {
        queue.clear();
        current = null;
        // Reset rather than released, so the next play reuses the same player.
        if (player != null) player.reset();
        AudioPlayerNotification.post(AudioPlayerNotification.Status.STOP);
    }

    /** Resumes the file if it is the current one, paused; otherwise plays it now. */
    public static void playOrResumeFile(File f) {
        // A file that is already playing goes to play and starts again from the beginning; the
        // queue is left as it is.
        if (player != null && f.equals(current) && !player.isPlaying()) {
            player.start();
            AudioPlayerNotification.post(AudioPlayerNotification.Status.PLAY);
        } else {
            play(f);
        }
    }

    /** Plays the file after those already queued; at once if nothing plays. */
    public void queueFile(File f) {
        if (current == null) play(f);
        else queue.add(f);
    }

    private static void play(File f) {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) {
                    playNext();
                }
            });
        }
        // Reset first: setDataSource is only allowed on a player without a source.
        player.reset();
        current = f;
        try {
            if (f.exists()) {
                player.setDataSource(f.getAbsolutePath());
            } else {
                // The asset is looked up by the bare file name, without its directory.
                AssetFileDescriptor afd = CFApp.getContext().getAssets().openFd(f.getName());
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Closed once setDataSource has taken the descriptor.
                afd.close();
            }
            // prepare blocks the calling thread until the file is ready.
            player.prepare();
            player.start();
            AudioPlayerNotification.post(AudioPlayerNotification.Status.PLAY);
        } catch (Exception e) {
            Log.e(TAG, "Can't play " + f, e);
            // A file that fails is skipped; the next queued one plays, or STOP is posted when none
            // is left.
            playNext();
        }
    }

    private static void playNext() {
        File next = queue.poll();
        if (next != null) {
            play(next);
        } else {
            current = null;
            AudioPlayerNotification.post(AudioPlayerNotification.Status.STOP);
        }
    }

    /** What the player is doing now; posted on the default EventBus. */
    public static class AudioPlayerNotification {
        public enum Status { PLAY, PAUSE, STOP }

        public final Status status;

        AudioPlayerNotification(Status status) {
            this.status = status;
        }

        static void post(Status status) {
            EventBus.getDefault().post(new AudioPlayerNotification(status));
        }

        public static void unregister(Object subscriber) {
            EventBus.getDefault().unregister(subscriber);
        }
    }
}
