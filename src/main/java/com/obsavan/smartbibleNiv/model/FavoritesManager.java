/*
 * Keeps the user's favorite ids in a local UserDataDatabase and mirrors them to Firebase Realtime
 * Database for a signed-in user. The "Migrated" flag in the "State" preferences picks the remote
 * path: a node named by the user's phone number, or a node keyed by uid under the getStart() node.
 * If the local store is empty at construction, a one-time read merges remote ids into it. After
 * that, each add or remove writes locally first and then overwrites the remote value with the
 * whole local list as text.
 */
package com.obsavan.smartbibleNiv.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.obsavan.smartbibleNiv.providers.UserDataDatabase;

import java.util.ArrayList;
import java.util.List;

public class FavoritesManager {
    /**
     * Public and replaced on each loadFavorites call, so a list obtained earlier may be cleared by
     * the next reload.
     */
    public List<Integer> favorites = new ArrayList<>();

    private UserDataDatabase helper;
    private FirebaseAuth mAuth;
    private FirebaseDatabase database;
    private DatabaseReference myRef;

    private String migrated;

    public FavoritesManager(Context context) {

        SharedPreferences prefs = context.getSharedPreferences
                ("State", Context.MODE_PRIVATE);
        // Stored as the text "true" or "false"; a missing value counts as not migrated.
        migrated = prefs.getString("Migrated", "false");

        helper = new UserDataDatabase(context);

        loadFavorites();
        // Remote data is fetched only when the local store has no favorites.
        if (favorites.size() == 0) {

            if (migrated.equals("false")) {
                syncFirstTime();


            } else {
                syncFirstTimeMigrated();
            }
        }


    }

    private void syncFirstTime() {

        mAuth = FirebaseAuth.getInstance();
        database = FirebaseDatabase.getInstance();
        if (mAuth.getCurrentUser() != null) {
            loadFavorites();
                String phoneNumber = mAuth.getCurrentUser().getPhoneNumber();
                myRef = database.getReference(phoneNumber).child(AppPreferences.getFavorites());
                // The callback runs later, so the constructor returns before any remote ids are
                // merged; a cancelled read is ignored.
                myRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null) {
                            String favs = dataSnapshot.getValue().toString();
                            // The remote value is the text from favorites.toString(), so "[3, 17]"
                            // loses its brackets, splits into "3" and " 17", and trims to 3 and
                            // 17. Pieces that fail to parse are skipped, which also covers the
                            // empty list "[]".
                            favs = favs.substring(1, favs.length() - 1);
                            String[] favoritesTemp = favs.split(",");
                            List<Integer> remoteIds = new ArrayList<>();
                            for (String i : favoritesTemp) {
                                try {
                                    remoteIds.add(Integer.parseInt(i.trim()));
                                } catch (NumberFormatException ex) {
                                }
                            }

                            for (Integer i : remoteIds) {
                                // Ids already present locally are skipped, so the merge adds no
                                // duplicates; the in-memory list is not reloaded here.
                                if (!favorites.contains(i)) {
                                    helper.addFavorite(i);
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                    }
                });

        }
    }

    private void syncFirstTimeMigrated() {

        mAuth = FirebaseAuth.getInstance();
        database = FirebaseDatabase.getInstance();
        if (mAuth.getCurrentUser() != null) {
            loadFavorites();

                String uid = mAuth.getCurrentUser().getUid();
                myRef = database.getReference(AppPreferences.getStart()).child(uid).child(AppPreferences.getFavorites());
                myRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null) {
                            String favs = dataSnapshot.getValue().toString();
                            favs = favs.substring(1, favs.length() - 1);
                            String[] favoritesTemp = favs.split(",");
                            List<Integer> remoteIds = new ArrayList<>();
                            for (String i : favoritesTemp) {
                                try {
                                    remoteIds.add(Integer.parseInt(i.trim()));
                                } catch (Exception ex) {
                                }
                            }

                            for (Integer i : remoteIds) {
                                if (!favorites.contains(i)) {
                                    helper.addFavorite(i);
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                    }
                });

        }
    }

    private void syncOnline() {
        mAuth = FirebaseAuth.getInstance();
        database = FirebaseDatabase.getInstance();
        loadFavorites();

        if (mAuth.getCurrentUser() != null) {

                String phoneNumber = mAuth.getCurrentUser().getPhoneNumber();
                myRef = database.getReference(phoneNumber).child(AppPreferences.getFavorites());
                // Replaces the whole remote value with the full local list as text, for example
                // "[3, 17]", rather than adding a single id.
                myRef.setValue(favorites.toString());

        }
    }

    private void syncOnlineMigrated() {
        mAuth = FirebaseAuth.getInstance();
        database = FirebaseDatabase.getInstance();
        loadFavorites();


        if (mAuth.getCurrentUser() != null) {
                String uid = mAuth.getCurrentUser().getUid();
                myRef = database.getReference(AppPreferences.getStart()).child(uid).child(AppPreferences.getFavorites());
                myRef.setValue(favorites.toString());
            }


    }

    public void addFavorite(Integer value) {

        helper.addFavorite(value);

        // The local write comes first, so the list sent online already includes the new id.
        if (migrated.equals("true")) {
            syncOnlineMigrated();
        } else {
            syncOnline();
        }

    }

    public List<Integer> getFavorites() {
        loadFavorites();

        return favorites;
    }

    public List<Integer> getFavorites(int startId, int endId) {
        // Queries the database directly and leaves the favorites field unchanged.
        return helper.getFavoriteIdsInRange(startId, endId);
    }

    public void loadFavorites() {
        // Empties the list the field held before, then points the field at the list the helper
        // returns.
        favorites.clear();
        favorites = helper.getFavoriteIds();
    }

    public void removeFavorite(Integer value) {
        // Deletes locally before syncing, so the uploaded list no longer contains the id.
        helper.deleteFavorite(value);
        if (migrated.equals("false")) {
            syncOnline();
        } else {
            syncOnlineMigrated();
        }

    }

    public int size() {
        // Each call reloads from the database, so the count reflects the current stored ids.
        loadFavorites();

        return favorites.size();
    }
}
