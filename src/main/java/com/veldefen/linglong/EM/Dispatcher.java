/*
 * Keeps the activities that have registered as showing a chat, newest first, and lazily creates
 * one Notifier bound to the application. AccountManager calls hasActivity to decide whether a new
 * message needs a notification. An activity that is pushed but never popped keeps hasActivity
 * true, so no further notifications are shown.
 */
package com.veldefen.linglong.EM;

import android.app.Activity;

import com.veldefen.linglong.LinglongApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Knows which activities show a chat right now and owns the chat notifier.
 */
public class Dispatcher {

    private static Dispatcher instance;

    private final List<Activity> activities = new ArrayList<>();
    private Notifier notifier;

    public static synchronized Dispatcher getInstance() {
        if (instance == null) {
            instance = new Dispatcher();
        }
        return instance;
    }

    public void pushActivity(Activity activity) {
        // An activity already in the list is not added again, so one pop always removes it.
        if (!activities.contains(activity)) {
            activities.add(0, activity);
        }
    }

    public void popActivity(Activity activity) {
        activities.remove(activity);
    }

    public boolean hasActivity() {
        return !activities.isEmpty();
    }

    public synchronized Notifier getNotifier() {
        if (notifier == null) {
            // Built on first use with the application instance, so it never holds an activity
            // context.
            notifier = new Notifier(LinglongApplication.getInstance());
        }
        return notifier;
    }
}
