package com.brarato.musca.chess.analyzeyourchess;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import app.resources2.R;

/**
 * The preference screen: each preference is stored in the default shared preferences under the
 * key the app reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole screen comes from the XML resource, and the framework itself writes each
        // changed value to the default shared preferences.
        addPreferencesFromResource(R.xml.preferences);
    }
}
