/*
 * Launches the app as AppHost does and waits until the genre list has rows from the server. It
 * then lays the window out at phone size and prints the visible text, depth first. Finally it
 * draws the same view tree into a bitmap saved as a PNG.
 */
package io.caldelia.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import io.caldelia.Activity.MainActivity;
import io.caldelia.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): MainActivity under Robolectric against the stand-in API server; prints
 * what the first screen shows and saves a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        final MainActivity activity = AppHost.launch().get();
        final ListView genres = (ListView) activity.findViewById(R.id.browserListView);
        // The adapter is set and filled only once the API has answered.
        AppHost.waitFor(() -> genres.getAdapter() != null && genres.getAdapter().getCount() > 0);
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at exactly 1080×1920 gives the views the same size as the
        // bitmap below, so the drawing fills it.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("First screen of " + activity.getString(R.string.app_name) + ":");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if the target
        // folder does not exist.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        // The pager keeps its other pages beside the shown one, outside the window.
        if (view.getVisibility() != View.VISIBLE || !view.isShown()
                || view.getParent() instanceof ViewPager && view.getLeft() != ((View) view.getParent()).getScrollX()) {
            return;
        }
        // TextViews with no text are left out of the printout.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
