package io.caldelia;

import android.app.Application;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;

/**
 * The Application named in the manifest. AppSettings takes its Context from here.
 */
public class AppController extends Application {

    private static AppController instance;

    private Tracker tracker;

    public static AppController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Remote config (read by AppSettings) and storage need the default FirebaseApp.
        FirebaseApp.initializeApp(this);
    }

    /**
     * The one Google Analytics tracker, made at first use.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
        }
        return tracker;
    }

    public void showToast(String message, int duration) {
        Toast.makeText(this, message, duration).show();
    }
}
