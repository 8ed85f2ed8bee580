// Small working replacement for Firebase Realtime Database's DatabaseReference: writes to the shared tree
// (see FirebaseDatabase); writing null or removing prunes emptied parents, as Firebase keeps no empty nodes.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every Task it returns is already complete, because writes go straight into the local tree rather
 * than to a server.
 */
public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom random = new SecureRandom();
    private static long lastPushTime;
    private static int pushCount;

    DatabaseReference(List<String> path) {
        super(path);
    }

    public DatabaseReference child(String path) {
        List<String> childPath = new ArrayList<>(this.path);
        childPath.addAll(FirebaseDatabase.segments(path));
        return new DatabaseReference(childPath);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** A child with a new key: 8 characters of time, 4 of a counter within the millisecond, 8 random, so keys sort by creation. */
    public DatabaseReference push() {
        StringBuilder key = new StringBuilder();
        synchronized (DatabaseReference.class) {
            long now = System.currentTimeMillis();
            pushCount = now == lastPushTime ? pushCount + 1 : 0;
            lastPushTime = now;
            for (int shift = 42; shift >= 0; shift -= 6) {
                key.append(PUSH_CHARS.charAt((int) (now >>> shift) & 63));
            }
            // Firebase's own keys hold 12 random characters here instead, raised by one within a
            // millisecond, rather than a counter.
            for (int shift = 18; shift >= 0; shift -= 6) {
                key.append(PUSH_CHARS.charAt((pushCount >>> shift) & 63));
            }
        }
        for (int i = 0; i < 8; i++) {
            key.append(PUSH_CHARS.charAt(random.nextInt(64)));
        }
        return child(key.toString());
    }

    @SuppressWarnings("unchecked")
    public Task<Void> setValue(Object value) {
        Object node = FirebaseDatabase.toTree(value);
        synchronized (FirebaseDatabase.root) {
            if (path.isEmpty()) {
                FirebaseDatabase.root.clear();
                // A plain value written at the root is dropped and the root left empty, whereas
                // Firebase stores it.
                if (node instanceof Map) {
                    FirebaseDatabase.root.putAll((Map<String, Object>) node);
                }
                return Tasks.forResult(null);
            }
            List<Map<String, Object>> parents = new ArrayList<>();
            Map<String, Object> parent = FirebaseDatabase.root;
            for (String key : path.subList(0, path.size() - 1)) {
                parents.add(parent);
                Object next = parent.get(key);
                if (!(next instanceof Map)) {
                    next = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
                    parent.put(key, next);
                }
                parent = (Map<String, Object>) next;
            }
            if (node != null) {
                parent.put(getKey(), node);
            } else {
                parent.remove(getKey());
                for (int i = parents.size() - 1; i >= 0 && parent.isEmpty(); i--) {
                    parents.get(i).remove(path.get(i));
                    parent = parents.get(i);
                }
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
