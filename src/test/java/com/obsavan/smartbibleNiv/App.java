package com.obsavan.smartbibleNiv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.obsavan.smartbibleNiv.activities.Welcome;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/**
 * Test helper: runs the app as a user would, from the launcher through first-run setup.
 */
public final class App {
    private App() {
    }

    /** Lets background tasks finish and the main looper run until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts the activity that the given one started last. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A fresh install from the launcher through SetUp: NIV stays ticked, the extra versions are
     * ticked too and the default is the one at defaultIndex of the ticked list. Returns Welcome.
     */
    public static Welcome install(int defaultIndex, int... extraChecks) {
        Activity setUp = next(start(Welcome.class, null));
        assertTrue(setUp instanceof SetUp);
        View cont = setUp.findViewById(R.id.btncont);
        cont.performClick();
        for (int check : extraChecks) {
            setUp.findViewById(check).performClick();
        }
        cont.performClick();
        waitFor(() -> cont.getVisibility() == View.VISIBLE);
        ((Spinner) setUp.findViewById(R.id.defspinner)).setSelection(defaultIndex);
        cont.performClick();
        cont.performClick();
        return (Welcome) next(setUp);
    }
}
