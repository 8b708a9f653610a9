// Stand-in for the Firebase Realtime Database SDK (served only by Google's registry): an
// in-memory tree on this device, with the members plugin.firebase_database calls. A write
// replaces the maps along its path, so the tree before it stays whole for the listeners'
// comparisons; events reach the listeners on the main thread, as the SDK delivers them.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Keeps the tree only in memory for the life of the process and checks no security rules, so no
 * listener ever gets onCancelled, which the SDK calls when the rules deny a read.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final Map<Object, List<String>> listeners = new LinkedHashMap<>();
    private Object root;
    private long lastPushId;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null)
            instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    synchronized String nextPushKey() {
        lastPushId = Math.max(lastPushId + 1, System.currentTimeMillis());
        // A key is a dash and 19 zero-padded digits of the larger of the last key's number plus
        // one and the current milliseconds, with no random part, unlike the SDK's 20-character
        // push IDs.
        return String.format("-%019d", lastPushId);
    }

    void post(Runnable runnable) {
        mainThread.post(runnable);
    }

    synchronized void set(List<String> path, Object value) {
        Object before = root;
        root = put(root, path, 0, normalize(value));
        for (Map.Entry<Object, List<String>> entry : new ArrayList<>(listeners.entrySet())) {
            Object was = valueAt(before, entry.getValue());
            if (!Objects.equals(was, valueAt(root, entry.getValue())))
                notify(entry.getKey(), entry.getValue(), was);
        }
    }

    synchronized void addListener(List<String> path, Object listener) {
        listeners.put(listener, path);
        notify(listener, path, null);
    }

    synchronized void removeListener(Object listener) {
        listeners.remove(listener);
    }

    /** Tells the listener at path what changed there since before. */
    private void notify(Object listener, List<String> path, Object before) {
        Object after = valueAt(root, path);
        if (listener instanceof ValueEventListener) {
            DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), after);
            deliver(listener, () -> ((ValueEventListener) listener).onDataChange(snapshot));
            return;
        }
        ChildEventListener childListener = (ChildEventListener) listener;
        TreeMap<String, Object> old = children(before);
        TreeMap<String, Object> now = children(after);
        for (Map.Entry<String, Object> child : old.entrySet()) {
            if (!now.containsKey(child.getKey()))
                deliver(listener, () -> childListener.onChildRemoved(new DataSnapshot(child.getKey(), child.getValue())));
        }
        for (Map.Entry<String, Object> child : now.entrySet()) {
            Object was = old.get(child.getKey());
            DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
            // Siblings are ordered as plain strings here, so "10" comes before "2"; the SDK puts
            // keys that parse as 32-bit integers first, in numeric order.
            String previous = now.lowerKey(child.getKey());
            if (was == null)
                deliver(listener, () -> childListener.onChildAdded(snapshot, previous));
            else if (!was.equals(child.getValue()))
                deliver(listener, () -> childListener.onChildChanged(snapshot, previous));
        }
    }

    private void deliver(Object listener, Runnable event) {
        mainThread.post(() -> {
            synchronized (this) {
                if (!listeners.containsKey(listener))
                    return;
            }
            event.run();
        });
    }

    @SuppressWarnings("unchecked")
    private static TreeMap<String, Object> children(Object node) {
        return node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<String, Object>();
    }

    private static Object valueAt(Object node, List<String> path) {
        for (String key : path)
            node = children(node).get(key);
        return node;
    }

    /** A copy of node with value at path[i..]; maps left empty are dropped. */
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size())
            return value;
        TreeMap<String, Object> copy = new TreeMap<>(children(node));
        Object child = put(copy.get(path.get(i)), path, i + 1, value);
        if (child == null)
            copy.remove(path.get(i));
        else
            copy.put(path.get(i), child);
        return copy.isEmpty() ? null : copy;
    }

    /** Maps and Lists become trees of TreeMaps (a List keyed by index); null values are dropped. */
    private static Object normalize(Object value) {
        Map<?, ?> map = value instanceof Map ? (Map<?, ?>) value : null;
        if (value instanceof List) {
            TreeMap<String, Object> indexed = new TreeMap<>();
            for (int i = 0; i < ((List<?>) value).size(); i++)
                indexed.put(String.valueOf(i), ((List<?>) value).get(i));
            map = indexed;
        }
        if (map == null)
            return value;
        TreeMap<String, Object> tree = new TreeMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object child = normalize(entry.getValue());
            if (child != null)
                tree.put(String.valueOf(entry.getKey()), child);
        }
        return tree.isEmpty() ? null : tree;
    }
}
