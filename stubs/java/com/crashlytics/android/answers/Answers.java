// Stand-in for Crashlytics' Answers: logContentView writes the event to the log.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static Answers instance;

    public static Answers getInstance() {
        if (instance == null) {
            instance = new Answers();
        }
        return instance;
    }

    public void logContentView(ContentViewEvent event) {
        Log.i("Answers", "logContentView " + event);
    }
}
