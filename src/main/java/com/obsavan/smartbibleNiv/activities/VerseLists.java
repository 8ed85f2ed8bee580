/*
 * Shows the activity_verse_lists layout as a screen and adds no behaviour of its own beyond that.
 */
package com.obsavan.smartbibleNiv.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obsavan.smartbibleNiv.R;

public class VerseLists extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verse_lists);
	}
}
