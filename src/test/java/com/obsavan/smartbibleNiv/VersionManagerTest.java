/*
 * Robolectric tests of the version manager screen, opened from the Welcome screen's crdversions
 * card and from the chapter toolbar's bible_versions menu item. The helper version finds a list
 * row by the code text in its vcode field, and removable reports whether that row's uninstall
 * button is visible. The first test checks the listed rows, then uninstalls KJV and confirms three
 * ways that it is gone: in the list, in the database and in the chapter's version spinner. The
 * second opens the manager from a chapter and checks that KJV shows no uninstall button there
 * while NIV does.
 */
package com.obsavan.smartbibleNiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.smartbibleNiv.activities.ChapterActivity;
import com.obsavan.smartbibleNiv.activities.Welcome;
import com.obsavan.smartbibleNiv.providers.BibleDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The version manager, opened from the More tab and from the chapter menu. */
@RunWith(RobolectricTestRunner.class)
public class VersionManagerTest {

    /** The row of the version manager's list that shows the given version code. */
    private static View version(Activity manager, String code) {
        RecyclerView list = manager.findViewById(R.id.rclversions);
        // Waits for the adapter to be set before the loop, since getItemCount on a null adapter
        // would throw.
        App.waitFor(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Matching the code plus " - " keeps code "KJV" from matching a row such as "KJV2 -
            // Installed", which also starts with "KJV".
            if (App.text(App.row(list, i), R.id.vcode).startsWith(code + " - ")) {
                return App.row(list, i);
            }
        }
        // Fails the test when no row has the code, so callers never get null.
        throw new AssertionError(code + " not listed");
    }

    private static boolean removable(Activity manager, String code) {
        return version(manager, code).findViewById(R.id.vuninstall).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsTheVersionsAndUninstallsOne() {
        Welcome welcome = App.install(0, R.id.checkkjv);
        welcome.findViewById(R.id.crdversions).performClick();
        Activity manager = App.next(welcome);

        assertEquals(3, ((RecyclerView) manager.findViewById(R.id.rclversions)).getAdapter().getItemCount());
        View kjv = version(manager, "KJV");
        assertEquals("King James Version", App.text(kjv, R.id.vtitle));
        assertEquals("KJV - Installed", App.text(kjv, R.id.vcode));
        assertEquals("The King James (Authorized) Version, 1769 standard text, in the public domain.",
                App.text(kjv, R.id.vdescription));
        assertEquals("RSV - Not installed", App.text(version(manager, "RSV"), R.id.vcode));
        assertFalse(removable(manager, "RSV"));

        kjv.findViewById(R.id.vuninstall).performClick();
        // Runs the work the click posted to the main looper, so the list shows the new state
        // before it is read again.
        shadowOf(Looper.getMainLooper()).idle();
        // The row is looked up again rather than reusing kjv, because the list may have rebound or
        // replaced its row views.
        assertEquals("KJV - Not installed", App.text(version(manager, "KJV"), R.id.vcode));
        assertFalse(removable(manager, "KJV"));
        // The uninstalled version's table is gone and the chapter no longer offers it.
        SQLiteDatabase db = new BibleDatabaseHelper(manager).getReadableDatabase();
        // sqlite_master has a row for each table, so finding no row named KJV means the version's
        // table was dropped.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE name=?", new String[]{"KJV"})) {
            assertFalse(c.moveToFirst());
        }
        try (Cursor c = db.rawQuery("SELECT state FROM BibleVersions WHERE ShortCode=?", new String[]{"KJV"})) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
        Spinner versions = App.openGenesis1(welcome).findViewById(R.id.defspinner);
        // Only NIV is left in the spinner once KJV is uninstalled, and it is the one selected.
        assertEquals(1, versions.getAdapter().getCount());
        assertEquals("NIV", versions.getSelectedItem());
    }

    @Test
    public void theVersionBeingReadCannotBeUninstalled() {
        Welcome welcome = App.install(1, R.id.checkkjv);
        ChapterActivity chapter = App.openGenesis1(welcome);
        ((Toolbar) chapter.findViewById(R.id.tlb_chapter)).getMenu().performIdentifierAction(R.id.bible_versions, 0);
        Activity manager = App.next(chapter);

        assertFalse(removable(manager, "KJV"));
        assertEquals(true, removable(manager, "NIV"));
    }
}
