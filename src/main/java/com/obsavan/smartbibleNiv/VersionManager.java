package com.obsavan.smartbibleNiv;

import android.os.Bundle;

import androidx.appcompat.app.d;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.smartbibleNiv.adapters.VersionListAdapter;

public class VersionManager extends d {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_manager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tlbversions);
        toolbar.setTitle("Available Versions");
        toolbar.a(R.menu.chapters_toolbar);

        a(toolbar);
        if(v()!= null){
            v().d(true);
            toolbar.setNavigationOnClickListener(v -> VersionManager.this.onBackPressed());
        }
        RecyclerView rcl = (RecyclerView) findViewById(R.id.rclversions);
        rcl.setLayoutManager(new LinearLayoutManager(this));
        rcl.setAdapter(new VersionListAdapter(this));

    }
}
