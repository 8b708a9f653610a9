// Stand-in for Firebase's FirebaseApp (served only by Google's registry): named instances,
// made when first asked for.
package com.google.firebase;

import java.util.HashMap;

public class FirebaseApp {
    private static final HashMap<String, FirebaseApp> apps = new HashMap<>();
    private final String name;

    private FirebaseApp(String name) {
        this.name = name;
    }

    public static FirebaseApp getInstance() {
        return getInstance("[DEFAULT]");
    }

    public static synchronized FirebaseApp getInstance(String name) {
        // Made on first request; the SDK throws for an app never initialized.
        if (!apps.containsKey(name))
            apps.put(name, new FirebaseApp(name));
        return apps.get(name);
    }

    public String getName() {
        return name;
    }
}
