/*
 * Shows an hours, minutes and seconds countdown in three text views and refreshes it once a
 * second. startCountdown displays the starting value and schedules tickTask. On each tick,
 * tickTask asks the CountdownListener for the remaining seconds and reschedules itself only while
 * that value is above zero. Detaching from the window cancels the pending tick and calls the
 * listener's onStop.
 */
package com.veldefen.linglong.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.veldefen.linglong.R;

public class TimerView extends FrameLayout {

    private static final int delayed = 1000;
    private String[] timeParts = new String[3];
    private TextView hourView;
    private TextView minuteView;
    private TextView secondsView;

    public TimerView(Context context) {
        this(context,null);
    }

    public TimerView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public TimerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        View root = View.inflate(getContext(), R.layout.timer_view, this);
        hourView = (TextView)root.findViewById(R.id.tv_hour);
        minuteView = (TextView)root.findViewById(R.id.tv_minute);
        secondsView = (TextView)root.findViewById(R.id.tv_seconds);
    }

    public void startCountdown(int seconds){
        // Removes any pending tick first, so repeated calls never run two update loops at once.
        removeCallbacks(tickTask);
        String[] parts = splitTime(seconds);
        hourView.setText(parts[2]);
        minuteView.setText(parts[1]);
        secondsView.setText(parts[0]);
        postDelayed(tickTask,delayed);
    }

    private Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // Without a listener, or once the remaining time reaches zero, no further tick is
            // posted and the last shown value stays on screen.
            if(listener != null){
                int remaining = listener.getRemainingSeconds();
                if(remaining > 0){
                    String[] parts = splitTime(remaining);
                    hourView.setText(parts[2]);
                    minuteView.setText(parts[1]);
                    secondsView.setText(parts[0]);
                    postDelayed(tickTask,delayed);
                }

            }

        }
    };

    public TextView getmHourView() {
        return hourView;
    }

    public TextView getmMinuteView() {
        return minuteView;
    }

    public TextView getmSecondsView() {
        return secondsView;
    }

    /**
     * Integer division truncates before Math.ceil sees the value. For 3725 seconds: minutes 62,
     * hours 1, leftover minutes 2, seconds 3725 - 3600 - 120 = 5, giving "01", "02" and "05". The
     * same timeParts array is refilled and returned on each call.
     */
    private String[] splitTime(long seconds){
        long minutes = (long)Math.ceil(seconds/60);
        long h = (long)Math.ceil(minutes / 60);
        timeParts[2] = formatTwoDigits(h);
        long left = minutes - h * 60;
        timeParts[1] = formatTwoDigits(left);
        timeParts[0] = formatTwoDigits(seconds - 3600 * h - left * 60);
        return timeParts;
    }

    private String formatTwoDigits(long time){
        // Pads 1 to 9 with a leading zero; zero and negative values become "00".
        if(time > 0 & time <= 9){
            return String.valueOf("0" + time);
        }else if(time > 9){
            return String.valueOf(time);
        }
        return "00";
    }

   @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(tickTask);
        if(listener != null)
            listener.onStop();
   }

    private CountdownListener listener;

    public interface CountdownListener{
        int getRemainingSeconds();
        void onStop();
    }

    public void setOnRemoveTaskListener(CountdownListener listener){
        this.listener = listener;
    }
}
