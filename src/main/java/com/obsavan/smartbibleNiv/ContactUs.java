/*
 * Shows the contact screen. Its toolbar, when present, becomes an action bar whose up arrow acts
 * like the back button.
 */
package com.obsavan.smartbibleNiv;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ContactUs extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        Toolbar toolbar = findViewById(R.id.tlbcontact);
        // No title is set here, unlike the about screen.
        if(toolbar != null){
            setSupportActionBar(toolbar);
            if(getSupportActionBar()!= null){
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbar.setNavigationOnClickListener(view -> onBackPressed());
            }
        }
    }
}
