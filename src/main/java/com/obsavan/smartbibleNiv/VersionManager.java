/*
 * Shows the available versions as a vertical RecyclerView list fed by VersionListAdapter, under a
 * toolbar titled Available Versions whose up arrow acts as Back.
 */
package com.obsavan.smartbibleNiv;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.smartbibleNiv.adapters.VersionListAdapter;

public class VersionManager extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_manager);

        Toolbar toolbar = findViewById(R.id.tlbversions);
        toolbar.setTitle("Available Versions");
        toolbar.inflateMenu(R.menu.chapters_toolbar);

        setSupportActionBar(toolbar);
        if(getSupportActionBar()!= null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Up navigation goes through onBackPressed, so it returns to whatever screen opened
            // this one.
            toolbar.setNavigationOnClickListener(v -> VersionManager.this.onBackPressed());
        }
        RecyclerView rcl = findViewById(R.id.rclversions);
        rcl.setLayoutManager(new LinearLayoutManager(this));
        rcl.setAdapter(new VersionListAdapter(this));

    }
}
