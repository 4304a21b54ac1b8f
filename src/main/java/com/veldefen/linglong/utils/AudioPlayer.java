/*
 * Wraps one MediaPlayer for streaming audio: load builds an HTTP URL from a relative path and
 * prepares it on a background thread, and the prepared callback starts playback. play, pause and
 * stop drive the same player and keep a paused flag in step. getRemainingTimeText formats the time
 * left from the player's position and duration. release frees the player and nulls the field, so
 * it must come after every other call.
 */
package com.veldefen.linglong.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class AudioPlayer implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    public MediaPlayer player;
    private int bufferProgress = 0;

    private boolean paused = false;

    private final Object loadLock = new Object();

    private int durationSec = 0;

    /**
     * Registers the buffering and prepared listeners on the new player; any exception is logged
     * and swallowed, so construction never throws.
     */
    public AudioPlayer() {
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnBufferingUpdateListener(this);
            player.setOnPreparedListener(this);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logDebug("mediaPlayer", "error");
        }
    }

    public int getDurationSec() {
        return durationSec;
    }

    public void play() {
        paused = false;
        player.start();
    }

    /**
     * durationSec is taken from the caller, not read from the player. The player reference is
     * captured before the thread starts, and loadLock makes overlapping loads run their reset,
     * setDataSource and prepare one after another instead of interleaving on the same player.
     */
    public synchronized void load(String mediaUri, int lengthSec) {
        paused = false;
        durationSec = lengthSec;
        final String url = "http://media.example/" + mediaUri;
        final MediaPlayer mp = player;
        new Thread(new Runnable() {
            public void run() {
                synchronized (loadLock) {
                    try {
                        mp.reset();
                        mp.setDataSource(url);
                        mp.prepare();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        paused = true;
        player.pause();
    }

    public void stop() {
        paused = false;
        if (player != null)
            player.stop();
    }

    public void release() {
        if (player != null) {
            if (player.isPlaying())
                player.stop();

            player.release();
            player = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    /**
     * Starts playback whenever the player reports that it is prepared.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    /**
     * Returns an empty string while position is 0. Otherwise the seconds left are split into
     * hours, minutes and seconds without zero padding, and a zero hour or minute part is skipped.
     * Example: duration 3725000 ms and position 1000 ms give 3724 s, 62 minutes and 1 hour, then 2
     * minutes and 4 seconds, so the result is "1:2:4".
     */
    public String getRemainingTimeText() {
        int position = player.getCurrentPosition();

        if (position == 0)
            return "";

        int duration = player.getDuration();

        int remaining = (duration - position) / 1000;

        AppUtils.logDebug("fuck", "position == " + position + "  duration == " + duration);

        // remaining / 60 is integer division, so ceil receives a value that is already floored.
        int minutes = (int) Math.ceil(remaining / 60);
        int hours = (int) Math.ceil(minutes / 60);

        minutes -= hours * 60;
        remaining -= (hours * 60 * 60) + (minutes * 60);

        StringBuilder text = new StringBuilder();
        if (hours > 0)
            text.append(hours).append(":");

        if (minutes > 0)
            text.append(minutes).append(":");

        text.append(remaining);

        return text.toString();
    }
}
