/*
 * Drives the More tab's share dialog and the About, Licences and Contact screens under
 * Robolectric, and checks the intent each card starts. setUp makes the shadow package manager
 * refuse intents that no registered activity handles. It then registers only a chooser and an http
 * viewer, so a test that registers more apps with installApp changes which intent a card builds.
 * send clicks a card in the latest dialog, idles the main looper and pops the next activity the
 * Welcome shadow started, so it must follow showLove. assertShare and chosen check the share
 * payload, with and without the chooser wrapper.
 */
package com.obsavan.smartbibleNiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.obsavan.smartbibleNiv.activities.Licences;
import com.obsavan.smartbibleNiv.activities.Welcome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The More tab's spread-the-love dialog, About with its Licences, and Contact us. */
@RunWith(RobolectricTestRunner.class)
public class SpreadTest {

    /**
     * Expected EXTRA_TEXT of every share intent; assertShare compares it exactly, so any change to
     * the app's share text must be copied here.
     */
    private static final String TEXT = "Hi, do you use SmartBible in your phone? You need to! Download it here:\n https://link.example/download";
    private Welcome welcome;

    @Before
    public void setUp() {
        welcome = App.install(0);
        // Starting an intent that no installed app takes throws, as on a phone. The system chooser
        // and a browser are there; the other apps only where a test installs them.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        installApp("android", Intent.ACTION_CHOOSER, null);
        installApp("com.browser", Intent.ACTION_VIEW, "http");
    }

    /**
     * Registers an activity named pkg + ".Main" with a default-category filter for the action. A
     * scheme limits the filter to that data scheme. With no scheme, an ACTION_SEND filter is
     * limited to text/plain, and any other action gets no data rule at all.
     */
    private static void installApp(String pkg, String action, String scheme) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        } else if (action.equals(Intent.ACTION_SEND)) {
            try {
                filter.addDataType("text/plain");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new RuntimeException(e);
            }
        }
        pm.addIntentFilterForActivity(app, filter);
    }

    /** Clicks a card of the dialog and returns the intent it started. */
    private Intent send(int card) {
        ShadowDialog.getLatestDialog().findViewById(card).performClick();
        // Idling runs any work the click posted to the main looper before the started intent is
        // read; getNextStartedActivity removes the intent it returns, so each card's intent is
        // read once.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(welcome).getNextStartedActivity();
    }

    private void showLove() {
        welcome.findViewById(R.id.showlove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Passing null for pkg asserts that the share names no target package, which is how the
     * chooser fallback is checked.
     */
    private static void assertShare(Intent share, String pkg) {
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(pkg, share.getPackage());
        assertEquals(TEXT, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Checks the chooser wrapper and its title, then unwraps the inner intent for assertShare.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share SmartBible", chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Clicks every ImageButton child of the toolbar, the navigation button among them, then
     * expects the screen to be finishing; a toolbar with no ImageButton fails the assertion.
     */
    private static void back(Activity screen, int toolbar) {
        Toolbar bar = screen.findViewById(toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        assertTrue(screen.isFinishing());
    }

    @Test
    public void spreadTheLoveAboutLicencesAndContact() {
        showLove();
        Dialog love = ShadowDialog.getLatestDialog();
        assertTrue(love.isShowing());
        // None of the three apps is installed: each card falls back to the chooser.
        for (int card : new int[]{R.id.crdwhatsapp, R.id.crdfacebook, R.id.crdtwitter}) {
            assertShare(chosen(send(card)), null);
        }
        Intent others = chosen(send(R.id.crdothers));
        assertShare(others, null);
        assertEquals("Smart Bible", others.getStringExtra(Intent.EXTRA_SUBJECT));
        // No store app: the store page opens on the web.
        assertEquals("http://play.google.com/store/apps/details?id=com.obsavan.smartbibleNiv",
                send(R.id.crdrateus).getDataString());
        Intent thanks = send(R.id.crdthankdev);
        assertEquals(Intent.ACTION_VIEW, thanks.getAction());
        assertEquals("http://www.makers-site.example/p/blog-page_21.html", thanks.getDataString());

        welcome.findViewById(R.id.crdabout).performClick();
        Activity about = App.next(welcome);
        about.findViewById(R.id.lbllicence).performClick();
        Activity licences = App.next(about);
        assertEquals(Licences.class, licences.getClass());
        assertEquals(" Smart Bible License", ((Toolbar) licences.findViewById(R.id.toolbar)).getTitle().toString());
        // Licences is backed out of before About, so each screen is checked to finish from its own
        // toolbar; Contact gets the same check with its toolbar id.
        back(licences, R.id.toolbar);
        back(about, R.id.tlbabout);
        welcome.findViewById(R.id.crdcontact).performClick();
        back(App.next(welcome), R.id.tlbcontact);
    }

    @Test
    public void withTheAppsInstalledEachCardSendsToItsApp() {
        // Card ids are kept as strings beside each package and parsed back with Integer.parseInt
        // in the second loop.
        String[][] apps = {{"com.whatsapp", "" + R.id.crdwhatsapp}, {"com.facebook.katana", "" + R.id.crdfacebook},
                {"com.twitter.android", "" + R.id.crdtwitter}};
        for (String[] app : apps) {
            installApp(app[0], Intent.ACTION_SEND, null);
        }
        // A market-scheme viewer is registered, so rate-us builds the market URI instead of the
        // http page the other test sees.
        installApp("com.android.vending", Intent.ACTION_VIEW, "market");
        showLove();
        for (String[] app : apps) {
            assertShare(send(Integer.parseInt(app[1])), app[0]);
        }
        Intent store = send(R.id.crdrateus);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.obsavan.smartbibleNiv", store.getDataString());
        // Masking the flags compares only these two bits, so other flags set on the store intent
        // don't affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK,
                store.getFlags() & (Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
    }
}
