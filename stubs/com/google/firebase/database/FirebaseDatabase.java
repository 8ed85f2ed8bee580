// Small working replacement for Firebase Realtime Database: one tree of values (nested sorted maps of
// String/Long/Double/Boolean) for the whole process, so every "install" in the JVM sees the same data.
// Model objects go in and out through Jackson with Firebase's rules (public fields and getters/setters,
// unknown properties ignored, nulls not stored).
package com.google.firebase.database;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    static final ObjectMapper mapper = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(DeserializationFeature.USE_LONG_FOR_INTS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(MapperFeature.INFER_PROPERTY_MUTATORS)
            .visibility(PropertyAccessor.SETTER, Visibility.PUBLIC_ONLY)
            .defaultPropertyInclusion(JsonInclude.Value.construct(JsonInclude.Include.NON_NULL, JsonInclude.Include.NON_NULL))
            .build();
    /** Children in Firebase order: integer keys first by value, then the others as strings. */
    static final Comparator<String> KEY_ORDER = Comparator.comparing(FirebaseDatabase::intKey,
            Comparator.nullsLast(Comparator.<Long>naturalOrder())).thenComparing(k -> k);
    static final Map<String, Object> root = new TreeMap<>(KEY_ORDER);

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(new ArrayList<>()).child(path);
    }

    /** Test-only: empties the shared tree. */
    public static void resetForTest() {
        synchronized (root) {
            root.clear();
        }
    }

    /** A copy of value as tree nodes: maps become sorted maps, empty maps and nulls become null. */
    @SuppressWarnings("unchecked")
    static Object toTree(Object value) {
        Object plain = mapper.convertValue(value, Object.class);
        // A List stays one List leaf here, while Firebase stores it as children keyed 0, 1, 2.
        if (!(plain instanceof Map)) {
            return plain;
        }
        Map<String, Object> node = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) plain).entrySet()) {
            Object child = toTree(e.getValue());
            if (child != null) {
                node.put(e.getKey(), child);
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static Long intKey(String key) {
        // Ten-digit keys within int range sort as strings here, unlike Firebase.
        return key.matches("0|-?[1-9]\\d{0,8}") ? Long.parseLong(key) : null;
    }

    static List<String> segments(String path) {
        List<String> list = new ArrayList<>(Arrays.asList(path.split("/")));
        list.removeIf(String::isEmpty);
        return list;
    }
}
