/*
 * Covers first-run set-up. A fresh install with the KJV box checked ends on Welcome with set-up
 * marked complete and 66 books listed. Both the NIV and KJV tables hold Genesis 1's 31 verses,
 * while RSV keeps state 0. The second test presses continue twice, starts over while the copy
 * runs, and waits for continue to come back before finishing.
 */
package com.obsavan.smartbibleNiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.smartbibleNiv.activities.Welcome;
import com.obsavan.smartbibleNiv.preferences.AppPrefs;
import com.obsavan.smartbibleNiv.providers.BibleDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallGoesThroughSetUpToTheBooks() {
        Welcome welcome = App.install(1, R.id.checkkjv);

        assertTrue(new AppPrefs(welcome).isSetupComplete());
        assertEquals("KJV", new AppPrefs(welcome).getCurVersion());
        RecyclerView books = welcome.findViewById(R.id.booklist);
        // The adapter is set after the activity starts, so the count is read only once the adapter
        // exists.
        App.waitFor(() -> books.getAdapter() != null);
        assertEquals(66, books.getAdapter().getItemCount());

        SQLiteDatabase db = new BibleDatabaseHelper(welcome).getReadableDatabase();
        for (String version : new String[]{"NIV", "KJV"}) {
            // Each version's short code is also its table name, so each version is counted in its
            // own table.
            try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + version + " WHERE BookID=1 AND Chapter=1", null)) {
                c.moveToFirst();
                assertEquals(31, c.getInt(0));
            }
        }
        try (Cursor c = db.rawQuery("SELECT state FROM BibleVersions WHERE ShortCode='RSV'", null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
    }

    /** The copy runs in the background: the check boxes it reads are hidden, and start over waits for it. */
    @Test
    public void startOverDuringTheCopyStillLeadsToTheDefaultVersionStep() {
        // Starts Welcome with no intent; the set-up screen is the activity App.next returns from
        // it.
        Activity setUp = App.next(App.start(Welcome.class, null));
        View cont = setUp.findViewById(R.id.btncont);
        cont.performClick();
        cont.performClick();
        // After two presses the choice row is hidden, so start over is clicked while the copy is
        // under way.
        assertEquals(View.GONE, setUp.findViewById(R.id.lnchoice).getVisibility());

        setUp.findViewById(R.id.startover).performClick();
        App.waitFor(() -> cont.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, setUp.findViewById(R.id.defspinner).getVisibility());
        cont.performClick();
        cont.performClick();
        assertTrue(App.next(setUp) instanceof Welcome);
        // No version was checked after starting over, and the current version ends as NIV.
        assertEquals("NIV", new AppPrefs(setUp).getCurVersion());
    }
}
