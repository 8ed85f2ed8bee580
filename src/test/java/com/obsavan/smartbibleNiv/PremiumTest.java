/*
 * Robolectric tests drive the upgrade screen, the points screen and ChapterActivity's lock on
 * features such as bookmarks, highlights and the quick version switch. Each test starts from an
 * install with the KJV box checked and keeps the install date read at that moment.
 * daysSinceInstall and points write straight into the "State" shared preferences to set the
 * install date back or to give earned time from a base date. bookmarkLocked replays the whole
 * bookmark flow on verse 1, so one test can probe the lock again and again as days pass, the
 * upgrade notice is seen, points run out and the status turns paid.
 */
package com.obsavan.smartbibleNiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.obsavan.smartbibleNiv.activities.ChapterActivity;
import com.obsavan.smartbibleNiv.activities.Welcome;
import com.obsavan.smartbibleNiv.preferences.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The upgrade and points screens, and the lock on ChapterActivity's features. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    /**
     * Milliseconds per hour; DAY is 86,400,000 ms and both are long, so day and hour products
     * never overflow int arithmetic.
     */
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;
    private Welcome welcome;
    private AppPrefs prefs;
    /**
     * Install date read once in setUp; every shift is measured from it, so daysSinceInstall(5)
     * then daysSinceInstall(6) leaves the date 6 days back, not 11.
     */
    private long installed;
    /**
     * Set only by tests that open Genesis 1; verse0 and bookmarkLocked read it, so they must run
     * after it is assigned.
     */
    private ChapterActivity chapter;

    @Before
    public void setUp() {
        // Resets the database and signs out before installing, so each test starts with no
        // signed-in user.
        FirebaseDatabase.resetForTest();
        FirebaseAuth.getInstance().signOut();
        welcome = App.install(0, R.id.checkkjv);
        prefs = new AppPrefs(welcome);
        installed = prefs.getDateInstalled();
    }

    @After
    public void takeBackTestPurchase() {
        // Runs after every test and registers the purchase again with a null type, after
        // onlyABoughtItemMakesTheStatusPaid registers it as "inapp".
        BillingClient.testPurchase("lifetime_10", null);
    }

    /** As a user's time passing would: the install date moves back by that many days. */
    private void daysSinceInstall(int days) {
        // commit writes at once, so the next read of the install date sees it; days=8 gives
        // installed minus 691,200,000 ms, and days * DAY is a long product.
        welcome.getSharedPreferences("State", Context.MODE_PRIVATE).edit()
                .putLong(welcome.getString(R.string.prefs_date_installed), installed - days * DAY).commit();
    }

    /** Points as EarnPoints keeps them: premium time in ms, running from the base date. */
    private void points(long amount, long baseDate) {
        // Amount is in milliseconds: 10 * HOUR, 36,000,000, is what the points screen shows as "10
        // Points".
        prefs.setVerseUserPoints(amount);
        welcome.getSharedPreferences("State", Context.MODE_PRIVATE).edit()
                .putLong(welcome.getString(R.string.prefs_base_date), baseDate).commit();
    }

    private View verse0() {
        // Returns null when position 0 has no bound holder, for example before the list has been
        // laid out.
        RecyclerView.ViewHolder holder = ((RecyclerView) chapter.findViewById(R.id.list)).findViewHolderForAdapterPosition(0);
        return holder == null ? null : holder.itemView;
    }

    /** Selects verse 1 and saves a bookmark on it; says whether the locked-feature dialog came instead. */
    private boolean bookmarkLocked() {
        // Tapping the verse number selects verse 1, which brings up the bottom actions such as
        // bookmark.
        verse0().findViewById(R.id.nums).performClick();
        click(chapter, R.id.btm_bookmark);
        // The bookmark button's dialog takes a comment; its text is filled before the positive
        // button so a bookmark is actually saved.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.txtcomment)).setText("mark");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        // Only the locked-feature dialog has the watch-ad view, so its absence means the bookmark
        // went through and false comes back without dismissing anything.
        if (latest.findViewById(R.id.txtwatch_ad) == null) {
            return false;
        }
        assertEquals("Bookmark is Locked", ((TextView) latest.findViewById(R.id.txtitle)).getText().toString());
        latest.dismiss();
        chapter.onBackPressed(); // ends the selection
        idle();
        return true;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        // Runs every main-looper task due within one simulated second, delayed posts included, so
        // dialogs and screens started by a click are in place before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void upgradeScreenStaysFreeUnpaidAndAWatchedVideoAddsItsPoints() {
        // The Welcome upgrade card starts AdManagement, which App.next takes as the started
        // activity.
        click(welcome, R.id.crdads);
        AdManagement upgrade = (AdManagement) App.next(welcome);
        assertEquals(welcome.getString(R.string.free_vs), text(upgrade, R.id.txt_current));
        // Pay, subscribe and restore are all tried with nothing bought; none of them may change
        // the status from Free.
        click(upgrade, R.id.rdbtnpay);
        click(upgrade, R.id.btnpay);
        click(upgrade, R.id.rdbtnsubscribe);
        click(upgrade, R.id.btnpay);
        click(upgrade, R.id.ifpaid); // restore
        assertEquals("Free", prefs.getStatus());

        click(upgrade, R.id.btnpoints);
        EarnPoints earn = (EarnPoints) App.next(upgrade);
        assertEquals("0 Points", text(earn, R.id.txtpts));
        click(earn, R.id.btnwatchvid); // asks consent once, then loads the video
        assertTrue(prefs.isEuConsentRequested());
        click(earn, R.id.btnwatchvid);
        // One watched video gives ten hours, kept in milliseconds and shown as whole points.
        assertEquals(10 * HOUR, prefs.getVerseUserPoints());
        assertEquals("10 Points", text(earn, R.id.txtpts));
        assertTrue(text(earn, R.id.txtnext).startsWith("Enjoy premium version till: "));
        // Once premium time is running the watch button is hidden and the soon view is shown in
        // its place.
        assertEquals(View.GONE, earn.findViewById(R.id.btnwatchvid).getVisibility());
        assertEquals(View.VISIBLE, earn.findViewById(R.id.soon).getVisibility());
    }

    @Test
    public void onlyABoughtItemMakesTheStatusPaid() {
        chapter = App.openGenesis1(welcome);
        // The upgrade screen is reached here from the chapter menu rather than from the Welcome
        // card.
        shadowOf(chapter).clickMenuItem(R.id.chap_upgrade);
        AdManagement upgrade = (AdManagement) App.next(chapter);
        click(upgrade, R.id.rdbtnpay);
        click(upgrade, R.id.btnpay);
        assertEquals("Free", prefs.getStatus());

        // Registers a purchase of this item as "inapp"; only after this does the same pay tap turn
        // the status to Paid and record the item.
        BillingClient.testPurchase("lifetime_10", "inapp");
        click(upgrade, R.id.btnpay);
        assertEquals("Paid", prefs.getStatus());
        assertTrue(prefs.getPaidSkus().contains("lifetime_10"));
    }

    @Test
    public void lockedFeaturesOfferTheUpgradeAndThePoints() {
        // Eight days since install with the notice marked as shown and no points is the state in
        // which the lock applies.
        daysSinceInstall(8);
        prefs.setUpgradeShown(true);
        chapter = App.openGenesis1(welcome);
        ((Spinner) chapter.findViewById(R.id.defspinner)).setSelection(1); // KJV
        idle();
        // Choosing KJV in the quick-switch spinner shows the lock dialog, which is read as the
        // latest dialog.
        Dialog locked = ShadowDialog.getLatestDialog();
        assertEquals("Quick Switch is Locked", ((TextView) locked.findViewById(R.id.txtitle)).getText().toString());

        // getNextStartedActivity takes each started intent off the queue, so the second check sees
        // only the start caused by the second link.
        locked.findViewById(R.id.txtwatch_ad).performClick();
        assertEquals(EarnPoints.class.getName(), shadowOf(chapter).getNextStartedActivity().getComponent().getClassName());
        locked.findViewById(R.id.txt_pay_premium).performClick();
        assertEquals(AdManagement.class.getName(), shadowOf(chapter).getNextStartedActivity().getComponent().getClassName());
        locked.dismiss();

        // Select verse 1, then open highlight and confirm its dialog; the lock shows only after
        // confirming.
        verse0().findViewById(R.id.nums).performClick();
        click(chapter, R.id.btm_highlight);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Highlight is Locked", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtitle)).getText().toString());
    }

    @Test
    public void theLockHoldsOnlyPastTheDaysItLeavesOpenAndWithoutPoints() {
        // At 5 and 6 days the bookmark still goes through, and at 8 it still does until the notice
        // is shown, so the lock depends on both the day count and the notice flag.
        daysSinceInstall(5);
        chapter = App.openGenesis1(welcome);
        assertFalse(bookmarkLocked());
        daysSinceInstall(6);
        assertFalse(bookmarkLocked());
        daysSinceInstall(8);
        assertFalse(bookmarkLocked()); // the upgrade notice has not been shown yet

        chapter.onBackPressed(); // shows the notice instead of leaving
        idle();
        assertEquals(welcome.getString(R.string.ads2moro), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtbody)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(prefs.isUpgradeShown());
        // Same 8 days, now with the notice shown: the bookmark is locked.
        assertTrue(bookmarkLocked());

        // Ten hours counted from the original install moment, which is about now, have not run
        // out, so the lock lifts.
        points(10 * HOUR, installed);
        assertFalse(bookmarkLocked());
        points(10 * HOUR, installed - 11 * HOUR); // the ten hours ran out an hour ago
        assertTrue(bookmarkLocked());
        // A paid status opens the lock even with the points expired.
        prefs.setStatus("Paid");
        assertFalse(bookmarkLocked());
    }
}
