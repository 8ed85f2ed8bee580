// Small working replacement for Firebase Realtime Database's DatabaseError: the local tree never fails a read,
// so none is ever made; the type exists for ValueEventListener.onCancelled.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
