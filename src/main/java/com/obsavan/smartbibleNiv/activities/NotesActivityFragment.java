/*
 * Supplies a fragment whose view is the fragment_notes layout, with no logic of its own.
 */
package com.obsavan.smartbibleNiv.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.obsavan.smartbibleNiv.R;

/**
 * A placeholder fragment containing a simple view.
 */
public class NotesActivityFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater
                .inflate(R.layout.fragment_notes, container, false);
    }
}
