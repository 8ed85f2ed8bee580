/*
 * Robolectric tests check navigation: Welcome's three tabs and its cards, and ChapterActivity's
 * bottom buttons and toolbar menu, each start the expected activity holding a given view. open
 * taps a view, runs the main looper, takes the started activity and checks its class and that the
 * view exists. Tests start signed out from an install with no extra versions.
 */
package com.obsavan.smartbibleNiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.obsavan.smartbibleNiv.activities.ChapterActivity;
import com.obsavan.smartbibleNiv.activities.FavoritesActivity;
import com.obsavan.smartbibleNiv.activities.HighlightsActivity;
import com.obsavan.smartbibleNiv.activities.HistoryActivity;
import com.obsavan.smartbibleNiv.activities.NotesActivity;
import com.obsavan.smartbibleNiv.activities.SearchResultsActivity;
import com.obsavan.smartbibleNiv.activities.Welcome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each screen opens from where the app starts it and shows its main view. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Welcome welcome;

    @Before
    public void setUp() {
        FirebaseAuth.getInstance().signOut();
        // No extra version boxes are checked at install.
        welcome = App.install(0);
    }

    /**
     * Because App.next takes the started activity from the queue, open can be called repeatedly on
     * the same starting screen.
     */
    private static Activity open(Activity from, int id, Class<?> screen, int mainView) {
        from.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity next = App.next(from);
        assertEquals(screen, next.getClass());
        assertNotNull(next.findViewById(mainView));
        return next;
    }

    @Test
    public void welcomeShowsThreeTabsAndEachMoreCardOpensItsScreen() {
        TabLayout tabs = welcome.findViewById(R.id.tabs);
        ViewPager pager = welcome.findViewById(R.id.viewpager);
        // Titles and page views are matched to tabs by index; each page has its own view id.
        String[] titles = {"Books", "Notes", "More"};
        int[] pages = {R.id.booklist, R.id.rclnoteslist, R.id.crdversions};
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText());
            // Selecting a tab and running the looper must move the pager to the same index.
            tabs.getTabAt(i).select();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            assertNotNull(welcome.findViewById(pages[i]));
        }

        // Each row holds the card id, the expected activity class and a view that screen must
        // contain; three list screens share rclbookmarks.
        Object[][] cards = {
                {R.id.crdnotes, NotesActivity.class, R.id.rcl_notes},
                {R.id.crdbookmarks, Bookmarks.class, R.id.rclbookmarks},
                {R.id.crdfavs, FavoritesActivity.class, R.id.rclbookmarks},
                {R.id.crdhighlights, HighlightsActivity.class, R.id.rclbookmarks},
                {R.id.crdhistory, HistoryActivity.class, R.id.history_h},
                {R.id.crdverselist, AddToList.class, R.id.rclcloud},
                {R.id.crdversions, VersionManager.class, R.id.rclversions},
                {R.id.crdmyprofile, Login.class, R.id.lgn_email},
                {R.id.crdads, AdManagement.class, R.id.lnmain},
                {R.id.crdabout, About.class, R.id.lbllicence},
                {R.id.crdcontact, ContactUs.class, R.id.tlbcontact},
        };
        for (Object[] card : cards) {
            open(welcome, (int) card[0], (Class<?>) card[1], (int) card[2]);
        }
        // About's Licences and the showlove dialog: SpreadTest.
    }

    @Test
    public void chapterButtonsAndMenuOpenTheirScreens() {
        ChapterActivity chapter = App.openGenesis1(welcome);

        // Each open starts from the same chapter screen, which stays underneath.
        open(chapter, R.id.btm_notes, NotesActivity.class, R.id.rcl_notes);
        open(chapter, R.id.btm_history, HistoryActivity.class, R.id.history_h);
        Toolbar toolbar = chapter.findViewById(R.id.tlb_chapter);
        Object[][] items = {
                {R.id.action_search_verse, SearchResultsActivity.class, R.id.txtword},
                {R.id.bible_versions, VersionManager.class, R.id.rclversions},
                {R.id.chap_upgrade, AdManagement.class, R.id.lnmain},
        };
        for (Object[] item : items) {
            // performIdentifierAction runs the item as a tap would, with no flags.
            toolbar.getMenu().performIdentifierAction((int) item[0], 0);
            shadowOf(Looper.getMainLooper()).idle();
            Activity next = App.next(chapter);
            assertEquals(item[1], next.getClass());
            assertNotNull(next.findViewById((int) item[2]));
        }
    }
}
