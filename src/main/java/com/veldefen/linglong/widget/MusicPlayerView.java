/*
 * Builds a horizontal row of an icon and a label for one Audio and routes taps to a
 * PlaybackListener. setData must run before a tap or startProgress, since both use the listener
 * and the audio. The icon follows the status field, which only setIv_audio_icon changes. A tap
 * does not flip it itself; it asks the listener for the opposite status. startProgress posts a
 * task that refreshes the label from the listener every PROGRESS_INTERVAL ms until stopProgress
 * removes it.
 */
package com.veldefen.linglong.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldefen.linglong.R;
import com.veldefen.linglong.model.Audio;
import com.veldefen.linglong.utils.AppUtils2;

/**
 * Play/pause row for one audio clip: a tap asks the listener to play (status 2) or pause
 * (status 1), and while progress runs the remaining time the listener reports is shown beside
 * the button.
 */
public class MusicPlayerView extends LinearLayout implements View.OnClickListener {

    private static final long PROGRESS_INTERVAL = 500;

    private final ImageView audioIcon;
    private final TextView progressText;
    private Audio audio;
    private PlaybackListener listener;
    private int status = 1;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            progressText.setText(listener.getProgressText());
            // Reposting itself keeps the label refreshing every 500 ms until stopProgress removes
            // the callback.
            postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public MusicPlayerView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        audioIcon = new ImageView(context);
        audioIcon.setColorFilter(getResources().getColor(R.color.linglong_vi_color));
        int size = AppUtils2.dpToPx(context, 40);
        addView(audioIcon, new LayoutParams(size, size));
        progressText = new TextView(context);
        progressText.setTextColor(Color.parseColor("#999999"));
        progressText.setPadding(AppUtils2.dpToPx(context, 8), 0, 0, 0);
        addView(progressText);
        setIv_audio_icon(1);
        setOnClickListener(this);
    }

    /**
     * 1 shows the idle (play) icon, 2 the playing (pause) icon.
     */
    public void setIv_audio_icon(int status) {
        this.status = status;
        audioIcon.setImageResource(status == 2 ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
    }

    public void setData(Audio audio, PlaybackListener listener) {
        this.audio = audio;
        this.listener = listener;
    }

    /**
     * audio is null until setData has run.
     */
    public int getAudioId() {
        return audio.getId();
    }

    public void startProgress() {
        // Removing the task first keeps at most one copy queued, so repeated calls don't multiply
        // the refresh rate.
        removeCallbacks(progressTask);
        post(progressTask);
    }

    public void stopProgress() {
        removeCallbacks(progressTask);
        // Clears the remaining time left from the last run.
        progressText.setText("");
    }

    @Override
    public void onClick(View v) {
        // A current status of 2 asks for 1 (pause); any other value asks for 2 (play).
        listener.onPlayStateChanged(audio, status == 2 ? 1 : 2);
    }

    public interface PlaybackListener {
        void onPlayStateChanged(Audio audio, int status);

        String getProgressText();
    }
}
