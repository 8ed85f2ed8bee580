/*
 * Shows the about screen. Its toolbar's up arrow acts like the back button, and tapping the
 * licence label opens the Licences screen.
 */
package com.obsavan.smartbibleNiv;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obsavan.smartbibleNiv.activities.Licences;

public class About extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.tlbabout);
        // The title and up navigation are set only when the toolbar is found. The arrow is wired
        // only after setSupportActionBar yields an action bar.
        if(toolbar != null){
            toolbar.setTitle("About");
            setSupportActionBar(toolbar);
            if(getSupportActionBar()!= null){
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbar.setNavigationOnClickListener(view -> onBackPressed());
            }
        }

        TextView licence = findViewById(R.id.lbllicence);
        licence.setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), Licences.class)));

    }


}
