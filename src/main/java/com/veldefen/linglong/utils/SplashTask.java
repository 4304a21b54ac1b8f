/*
 * Runs a splash sequence: start calls onStart on the caller's thread, then a new thread runs
 * onBackground, sleeps 2000 ms and posts to a Handler. The Handler calls onDelayFinished on the
 * thread whose Looper it was bound to when it was created.
 */
package com.veldefen.linglong.utils;

import android.os.Handler;
import android.os.Message;

public abstract class SplashTask {

    public abstract void onStart();

    public abstract void onBackground();

    public abstract void onDelayFinished();

    //.使用Handler完成异步延时
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            onDelayFinished();
        }
    };

    //.启动子线程
    public void start(){
        onStart();
        new Thread(){
            public void run() {
                onBackground();
                try {
                    // The wait starts only after onBackground returns; if the sleep is
                    // interrupted, the message is still sent.
                    Thread.sleep(Long.valueOf("2000"));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //.发送回主线程
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

}
