/*
 * Runs the first-launch setup as a four-step screen whose step field picks the text and views that
 * updateStepView shows: welcome (0), choosing Bible versions (1), choosing a default version (2)
 * and done (3). Leaving step 1 starts two chained background tasks. The first moves legacy notes
 * and bookmarks into the newer databases. The second unpacks the main database and one database
 * per chosen version from raw resources, copies each version's verses into the main database, and
 * reports progress to a bar. When the copy finishes, step moves to 2 and the spinner is filled
 * with the chosen versions. Finishing saves the migrated preferences and opens Welcome.
 */
package com.obsavan.smartbibleNiv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.obsavan.smartbibleNiv.activities.Welcome;
import com.obsavan.smartbibleNiv.preferences.AppPrefs;
import com.obsavan.smartbibleNiv.providers.BibleDatabaseHelper;
import com.obsavan.smartbibleNiv.providers.NoteDatabaseHelper;
import com.obsavan.smartbibleNiv.providers.UserDataDatabase;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class SetUp extends AppCompatActivity {

    private ProgressBar progressBar;
    private TextView titleText, introText;
    private Button continueButton;
    private RelativeLayout spinnerLayout;
    /**
     * 0 to 3. It only changes on the Continue button, on "start over", and in
     * CopyDatabaseTask.onPostExecute, which sets it to 2.
     */
    private int step;
    private AppPrefs userData;
    private LinearLayout choiceLayout, scrollLayout;
    private Spinner versionSpinner;
    /**
     * Kept in step with the three check boxes. The background tasks read it, and the
     * default-version spinner is built from it.
     */
    private ArrayList<String> selectedVersions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_up);
        step = 0;
        userData = new AppPrefs(this);
        titleText = findViewById(R.id.txtmytitle);
        introText = findViewById(R.id.txtintrotext);

        continueButton = findViewById(R.id.btncont);
        progressBar = findViewById(R.id.pgprepbar);
        progressBar.setMax(100);
        choiceLayout = findViewById(R.id.lnchoice);
        versionSpinner = findViewById(R.id.defspinner);
        spinnerLayout = findViewById(R.id.spinnervs);
        AppCompatCheckBox nivCheck = findViewById(R.id.checkniv);
        AppCompatCheckBox kjvCheck = findViewById(R.id.checkkjv);
        AppCompatCheckBox rsvCheck = findViewById(R.id.checkrsv);
        scrollLayout = findViewById(R.id.nsscroll);
        initDefaults();
        // The step is refreshed before it is handled. Then step 0 moves to 1, step 1 starts the
        // download and waits for the copy task, step 2 saves the spinner choice and moves to 3,
        // and step 3 ends the setup.
        continueButton.setOnClickListener(v -> {

            updateStepView();

            switch (step) {
                case 1:
                    int numVersions = selectedVersions.size();
                    // With nothing chosen the toast shows and step stays at 1.
                    if (numVersions == 0) {
                        Toast.makeText(SetUp.this, "Select at least one Bible Version", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    startDownload();
                    progressBar.setVisibility(View.VISIBLE);
                    continueButton.setText(R.string.please_wait);
                    introText.setText(R.string.preparing_please);
                    // The button stays hidden until CopyDatabaseTask's onPostExecute advances the
                    // step. That stops a second download from starting. The check boxes are
                    // hidden too, as the copy task reads selectedVersions.
                    continueButton.setVisibility(View.GONE);
                    choiceLayout.setVisibility(View.GONE);
                    break;
                case 2:
                    // Falls through into case 0, so the step goes from 2 to 3 after the chosen
                    // version is saved.
                    userData.setCurVersion(versionSpinner.getSelectedItem().toString());
                case 0:
                    step++;
                    updateStepView();
                    break;
                case 3:
                    finishSetup();
                    break;
            }
        });

        // Only the step and views are reset. The chosen versions and anything already copied stay
        // as they are.
        findViewById(R.id.startover).setOnClickListener(v -> {
            step = 0;
            updateStepView();
        });

        // The listener fires only when the checked state changes, so a single toggle adds or
        // removes at most one "NIV". remove drops the first matching entry.
        nivCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedVersions.add("NIV");
            } else {
                selectedVersions.remove("NIV");
            }
        });

        kjvCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedVersions.add("KJV");
            } else {
                selectedVersions.remove("KJV");
            }
        });

        rsvCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedVersions.add("RSV");

            } else {
                selectedVersions.remove("RSV");
            }
        });
        makeStatusBarTransparent();

        // Lets the content draw behind the status bar while keeping its layout stable when the
        // system bars show or hide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setNavigationBarColor(getResources().getColor(R.color.bg_screen1));
    }

    private void initDefaults() {
        scrollLayout.setBackgroundResource(R.color.bg_screen1);
        // Added without touching the check box, so the list starts as ["NIV"] no matter what the
        // box shows.
        selectedVersions.add("NIV"); // select NIV by default
        updateStepView();
    }

    private void startDownload() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setNavigationBarColor(getResources().getColor(R.color.bg_screen2));
        scrollLayout.setBackgroundResource(R.color.bg_screen2);
        // The migration task starts the copy task when it finishes, so the two never run at the
        // same time.
        new BookmarkMigrationTask().execute(1);
        updateStepView();
    }

    /**
     * Fills the spinner with the chosen versions and saves its first item as the current version.
     * That gives a default even if the user never touches the spinner.
     */
    private void saveDefaultVersion() {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, selectedVersions);
        versionSpinner.setAdapter(dataAdapter);
        String currentVersion = versionSpinner.getSelectedItem().toString();
        userData.setCurVersion(currentVersion);
        updateStepView();
        scrollLayout.setBackgroundResource(R.color.bg_screen2);
    }

    private void finishSetup() {
        // Runs before Welcome is started, so the migrated preferences are saved before the next
        // screen opens.
        markSetupComplete();
        scrollLayout.setBackgroundResource(R.color.bg_screen2);
        Intent scrn = new Intent(this, Welcome.class);
        startActivity(scrn);
        finish();
    }

    /**
     * Sets the title, intro, button text and which views are visible for the current step.
     */
    private void updateStepView() {
        switch (step) {

            case 1:
                titleText.setText(R.string.select_desire_versions);
                introText.setText(R.string.versions_intro);
                continueButton.setText(R.string.move_next);
                choiceLayout.setVisibility(View.VISIBLE);
                versionSpinner.setVisibility(View.GONE);
                break;

            case 2:
                titleText.setText(R.string.yor_default);
                introText.setText(R.string.def_version_intro);
                progressBar.setVisibility(View.GONE);
                continueButton.setText(R.string.move_next);
                versionSpinner.setVisibility(View.VISIBLE);
                spinnerLayout.setVisibility(View.VISIBLE);
                choiceLayout.setVisibility(View.GONE);
                // the spinner layout stays visible on this step
                return;

            case 3:
                titleText.setText(R.string.good_to_go);
                introText.setText(R.string.swipe_left);
                continueButton.setText(R.string.finish);
                progressBar.setVisibility(View.GONE);
                choiceLayout.setVisibility(View.GONE);
                versionSpinner.setVisibility(View.GONE);
                break;

            case 0:
                titleText.setText(R.string.welcome_to_smart_bible);
                introText.setText(R.string.revamped);
                continueButton.setText(R.string.move_next);
                progressBar.setVisibility(View.GONE);
                choiceLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                versionSpinner.setVisibility(View.GONE);
                break;

            default:
                titleText.setText(R.string.welcome_to_smart_bible);
                introText.setText(R.string.revamped);
                continueButton.setText(R.string.move_next);
                progressBar.setVisibility(View.GONE);
                break;
        }
        // Every case except step 2 ends here, so the spinner's layout is hidden on all other
        // steps.
        spinnerLayout.setVisibility(View.GONE);
    }

    /**
     * Moves legacy user data into the newer databases before any Bible files are copied.
     */
    private class BookmarkMigrationTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Integer... params) {

            NoteDatabaseHelper notedb = new NoteDatabaseHelper(getBaseContext());
            UserDataDatabase usrdb = new UserDataDatabase(getBaseContext());

            // Any exception ends the whole migration at once and is dropped. The task still
            // returns 1, so the copy step runs anyway.
            try {

                notedb.importLegacyDatabase();
                notedb.convertLineBreaksToHtml();
                SharedPreferences bookmarkPrefs = getSharedPreferences("Bookmarks", Context.MODE_PRIVATE);
                int i = 0;
                String bookmarkKey = "bookmark" + i;
                // Reads keys bookmark0, bookmark1 and so on until the first missing key, so a gap
                // ends the scan. A value of 0 is skipped. For example, with bookmark0=5,
                // bookmark1=0 and bookmark2=12 and no bookmark3, favourites 5 and 12 are added.
                while (bookmarkPrefs.contains(bookmarkKey)) {
                    int bookId = bookmarkPrefs.getInt(bookmarkKey, 0);
                    if (bookId != 0) {
                        usrdb.addFavorite(bookId);
                    }
                    i++;
                    bookmarkKey = "bookmark" + i;
                }

            } catch (Exception refIgnored) {
            }

            return 1;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Makes sure the list is never empty when the copy task divides its progress ranges by
            // its size.
            if (selectedVersions.size() == 0) {
                selectedVersions.add("KJV");
            }
            new CopyDatabaseTask().execute(1);
        }
    }

    /**
     * Builds the Bible data in four stages. It overwrites the main database file from a raw
     * resource, writes one file per chosen version, copies each file's Verses table into the main
     * database, and then deletes the version files. The progress bar reaches 10, 60 and 90 after
     * the first three stages.
     */
    private class CopyDatabaseTask extends AsyncTask<Integer, Integer, Integer> {

        /**
         * Read by onProgressUpdate instead of its argument, so the bar shows the value most
         * recently set here.
         */
        int progress = 0;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Integer... params) {

            BibleDatabaseHelper db = new BibleDatabaseHelper(getBaseContext());
            db.createDatabase();
            OutputStream os;
            InputStream is;

            try {
                byte[] buffer;
                int[] resIds = {R.raw.ajax11};
                // Each resource is appended to the same stream, so the file is the listed
                // resources joined in order.
                os = new FileOutputStream(db.getDatabaseFilePath());
                for (int resId : resIds) {
                    is = getResources().openRawResource(resId);
                    buffer = new byte[1024];
                    int read;
                    while ((read = is.read(buffer)) > 0) {
                        os.write(buffer, 0, read);
                    }
                    os.flush();
                    is.close();
                }
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            String path = db.getDatabaseDirectory();

            progress = 10;
            publishProgress(progress);

            int currentVersion = 0;
            // Integer division spreads versions over 0 to 60. With two versions the bar goes to 30
            // and then 60; with three it goes to 20, 40 and 60.
            int increment = 60 / selectedVersions.size();

            for (String version : selectedVersions) {
                currentVersion += 1;
                progress = increment * currentVersion;
                publishProgress(progress);
                try {
                    byte[] buffer;
                    // Each version's parts are joined into "<directory>/<version>.db", the same
                    // path the attach step below reads. For a name with no resources the file is
                    // opened but nothing is written.
                    os = new FileOutputStream(path + "/" + version + ".db");
                    int[] resIds = getVersionResourceIds(version);
                    if (resIds != null) {
                        for (int resId : resIds) {
                            is = getResources().openRawResource(resId);
                            buffer = new byte[1024];
                            int read;
                            while ((read = is.read(buffer)) > 0) {
                                os.write(buffer, 0, read);
                            }
                            os.flush();
                            is.close();
                        }
                        os.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            progress = 60;
            publishProgress(progress);

            currentVersion = 0;
            // Spreads this stage over 60 to 90. With two versions the bar goes to 75 and then 90;
            // with three it goes to 70, 80 and 90.
            final int incrementPart2 = 30 / selectedVersions.size();
            ArrayList<String> failedVersions = new ArrayList<>();

            // copy the Verses table of each version file into the main database
            for (String version : selectedVersions) {
                currentVersion += 1;
                progress = 60 + incrementPart2 * currentVersion;
                publishProgress(progress);
                try {
                    SQLiteDatabase mainDb = db.getWritableDatabase();
                    String srcPath = db.getDatabaseDirectory() + "/" + version + ".db";
                    // The file path and the version name are put straight into the SQL, so the
                    // version strings must be usable as a table name. Each table is named after
                    // its version, for example main.KJV.
                    mainDb.execSQL("ATTACH DATABASE '" + srcPath + "' AS tempDb");
                    mainDb.execSQL("DROP TABLE IF EXISTS main." + version);
                    // Replaces any table left over from an earlier run with a fresh copy of the
                    // version's Verses rows.
                    mainDb.execSQL("CREATE TABLE main." + version + " AS SELECT * FROM tempDb.Verses");
                    mainDb.execSQL("DETACH tempDb");
                } catch (Exception e) {
                    failedVersions.add(version);
                    // A failure after ATTACH leaves tempDb attached, so the next ATTACH would
                    // fail.
                    try {
                        db.getWritableDatabase().execSQL("DETACH tempDb");
                    } catch (Exception notAttached) {
                    }
                }
            }

            progress = 90;
            publishProgress(progress);

            // Every version file is deleted, but only versions whose table was built are
            // activated.
            for (String version : selectedVersions) {
                db.deleteVersionDatabase(version);
                if (!failedVersions.contains(version))
                    db.activateVersion(version);
            }

            UserDataDatabase usrdb = new UserDataDatabase(getBaseContext());
            // Gets the full chosen list, including any version whose copy failed.
            usrdb.applyHighlights(selectedVersions);

            return 1;
        }

        @Override
        protected void onProgressUpdate(Integer... progress1) {
            progressBar.setProgress(progress);
        }

        /**
         * Runs on the UI thread after the copy. It moves straight to step 2 and shows the Continue
         * button that was hidden when the download started.
         */
        @Override
        protected void onPostExecute(Integer result) {
            progressBar.setVisibility(View.GONE);
            step = 2;
            saveDefaultVersion();
            continueButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lists the raw resources that are joined to make one version's database. Names other than
     * NIV, KJV and RSV give null, and in that case nothing is copied.
     */
    private int[] getVersionResourceIds(String version) {
        int[] resIds = null;
        switch (version) {
            case "NIV":

                resIds = new int[]{R.raw.dfn45y, R.raw.ebcytg3, R.raw.kiklop3, R.raw.loki7x, R.raw.oxc5rtc, R.raw.xcy43g};

                break;
            case "KJV":

                resIds = new int[]{R.raw.axc431n, R.raw.cdnb65r, R.raw.fas5r4, R.raw.gh7uyt2, R.raw.i6hyut7, R.raw.j5yt658};

                break;

            case "RSV":

                resIds = new int[]{R.raw.zb654er, R.raw.yr2wsa, R.raw.washa5, R.raw.po9y6t, R.raw.ikilom8, R.raw.hy765r};
                break;

        }
        return resIds;
    }

    /**
     * Completing the setup amounts to moving the legacy preferences through AppPrefs.
     */
    private void markSetupComplete() {
        AppPrefs pref = new AppPrefs(this);
        pref.migrateLegacyPrefs();
    }

    private void makeStatusBarTransparent() {
        // draw the system bar backgrounds and make the status bar transparent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

    }

}
