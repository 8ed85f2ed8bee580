package com.obsavan.smartbibleNiv.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obsavan.smartbibleNiv.R;

public class Licences extends AppCompatActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licences);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is set through the activity, so the action bar does not put the label back.
        setTitle(" Smart Bible License");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Back navigation only works when the layout provides a toolbar with a navigation icon.
        toolbar.setNavigationOnClickListener(v ->

                onBackPressed());
    }

}
