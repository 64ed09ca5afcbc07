/*
 * Drives the app's activities under Robolectric. launch resolves the manifest's launcher intent
 * and open builds the activity that intent names. Each opened controller goes into a static list
 * that all instances share and that stopAll drains. settle gives real background threads time to
 * answer and advances the paused main looper. nextIntent reads what the app started from the
 * application's queue, and next opens it. Helpers read visible texts, tap list rows with synthetic
 * touches and render the window to PNG.
 */
package com.ixrera.eber;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Runs the app as Android would: the launcher activity first, then each screen it starts. */
public class AppRun {

    /**
     * The activity this run opened most recently; each open replaces it, so texts and savePng
     * always look at the latest screen.
     */
    public Activity screen;

    /** The screens opened so far, which the next test stops (see FreshBroadcasts). */
    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity that the manifest names. */
    public AppRun launch() {
        // Asking the package manager lets the test follow whichever activity the manifest marks as
        // launcher instead of naming one.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return open(intent);
    }

    public AppRun open(Intent intent) {
        try {
            // The intent must carry an explicit component; asSubclass throws ClassCastException if
            // the named class is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start, resume and visible before any
            // settling; the controller is kept so stopAll can pause and stop it later.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            opened.add(controller);
            screen = controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Settling here means the new screen's first background requests have answered before the
        // caller looks at it.
        return settle();
    }

    /** Stops the screens opened so far, which ends their polls. */
    static void stopAll() {
        for (ActivityController<? extends Activity> controller : opened) {
            try {
                // Pausing comes before stopping, as Android would order it; an exception from one
                // controller is swallowed so the others still stop.
                controller.pause().stop();
            } catch (RuntimeException alreadyStopped) {
                // The screen had left the front already.
            }
        }
        // Clearing keeps a later stopAll from touching these controllers again.
        opened.clear();
    }

    /** Lets background replies arrive and the main thread run what they post, for about a second. */
    public AppRun settle() {
        // 25 rounds of 40 ms real sleep take about one second of wall time, while each round
        // advances the looper clock by 100 ms, so one settle runs 2.5 s of posted delays.
        for (int i = 0; i < 25; i++) {
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // The sleep lets real threads post their results, and idleFor then runs whatever
            // became due on the paused main looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return this;
    }

    /** The next of its own screens the app started, or null when it started none. */
    public static Intent nextIntent() {
        Intent intent;
        do {
            // getNextStartedActivity removes each intent as it is read, so implicit intents
            // without a component are skipped and lost; the loop ends at the first explicit
            // intent, or null once the queue is empty.
            intent = shadowOf(app()).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /** The short class name of the next screen the app started, or null. */
    public static String nextScreen() {
        Intent intent = nextIntent();
        // This consumes the intent, so a later next or nextScreen sees the one after it.
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    /** Opens the next of its own screens the app started, or null when it started none. */
    public Activity next() {
        Intent intent = nextIntent();
        if (intent == null) {
            return null;
        }
        // open replaces screen and settles, so the returned activity has already had its first
        // replies.
        open(intent);
        return screen;
    }

    /** Taps a row of a list as a finger would. */
    public static void tap(RecyclerView list, int row) {
        // getChildAt counts laid-out children, not adapter positions, so row indexes the rows
        // currently on screen.
        View child = list.getChildAt(row);
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the row's centre, 50 ms apart, stay well inside the long-press delay and
        // read as a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The dialog shown last that is still showing, or null. */
    public static Dialog dialog() {
        // The shadow keeps every dialog ever shown, dismissed ones too, so walking from the end
        // finds the newest that still shows.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The texts a person sees: the shown dialog's, or else the screen's. */
    public String texts() {
        Dialog dialog = dialog();
        StringBuilder out = new StringBuilder();
        // A showing dialog stands in for the screen: only its texts are collected.
        collect(dialog != null ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView(), out);
        // Each text is followed by " | ", so "A" and "B" give "A | B | " and trimming leaves "A |
        // B |" with a trailing bar.
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        // Invisible or gone views are skipped along with everything inside them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field contributes its hint instead, so an unfilled input still shows as the
            // prompt a person would read.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append(shown).append(" | ");
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the screen (and a dialog on it) into a PNG file. */
    public void savePng(String path) throws IOException {
        View root = screen.getWindow().getDecorView();
        // Before layout the window can be 0×0, which createBitmap rejects, so each side is at
        // least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            // The dialog is centred on the screen by shifting half the size difference, e.g. a
            // 1080 px root and an 800 px dialog shift it 140 px right.
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        FileOutputStream file = new FileOutputStream(path);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        file.close();
    }
}
