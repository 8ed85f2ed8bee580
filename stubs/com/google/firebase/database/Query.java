// Small working replacement for Firebase Realtime Database's Query: reads the node at a path of the shared tree.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;

public class Query {
    final List<String> path;

    Query(List<String> path) {
        this.path = path;
    }

    /** Delivered later on the main thread, with the value the tree holds then, as the real one answers from the server. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(
                new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), read())));
    }

    private Object read() {
        synchronized (FirebaseDatabase.root) {
            Object node = FirebaseDatabase.root;
            for (String key : path) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
            }
            return FirebaseDatabase.toTree(node);
        }
    }
}
