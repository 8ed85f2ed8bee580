package com.obsavan.smartbibleNiv.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obsavan.smartbibleNiv.R;
import com.obsavan.smartbibleNiv.SetUp;
import com.obsavan.smartbibleNiv.fragments.BookListFragment;
import com.obsavan.smartbibleNiv.fragments.MoreFragment;
import com.obsavan.smartbibleNiv.fragments.NotesFragment;
import com.obsavan.smartbibleNiv.preferences.AppPrefs;

/**
 * Launcher and main screen. Sends a fresh install to SetUp; otherwise hosts the books, notes and
 * more tabs under the toolbar that the fragments fill with their menus.
 */
public class Welcome extends AppCompatActivity {

    private final String[] titles = {"Books", "Notes", "More"};
    private NotesFragment notesFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh install goes to SetUp, and this screen finishes before any layout is set. The
        // tabs are built only once setup is complete.
        if (!new AppPrefs(this).isSetupComplete()) {
            startActivity(new Intent(this, SetUp.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_welcome);
        notesFragment = new NotesFragment();
        // The pager always returns these same instances. titles[i] names tabs[i], so the two
        // arrays must stay in step.
        final Fragment[] tabs = {new BookListFragment(), notesFragment, new MoreFragment()};

        ViewPager pager = findViewById(R.id.viewpager);
        // With three tabs, a limit of 2 keeps every tab created; the behavior flag resumes only
        // the visible one.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return tabs[position];
            }

            @Override
            public int getCount() {
                return tabs.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.delete_note) {
                // Deletes the selected notes, then rebuilds the tab so the list is read again.
                notesFragment.refreshNotes();
                // Two transactions: detach and attach in one are merged and keep the old view.
                getSupportFragmentManager().beginTransaction().detach(notesFragment).commitNow();
                getSupportFragmentManager().beginTransaction().attach(notesFragment).commitNow();
                return true;
            }
            // Any other menu item is left for other handlers.
            return false;
        });
    }
}
