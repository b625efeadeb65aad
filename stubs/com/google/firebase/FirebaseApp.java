// Stand-in for Firebase's FirebaseApp: the start-up of the Firebase services (analytics, remote
// config) that the application makes when its process starts. Those services are not rebuilt
// here, so it starts nothing and, as Firebase does without the app's Firebase options, gives no
// app.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    public static FirebaseApp initializeApp(Context context) {
        return null;
    }
}
