/*
 * Shows the help layout as a plain screen with no logic of its own.
 */
package com.brarato.musca.chess.analyzeyourchess;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.resources2.R;

/**
 * Shows the app's help text.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
    }
}
