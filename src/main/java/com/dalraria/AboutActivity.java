/*
 * Shows the about screen: the version line is filled from the build's version name, and the
 * toolbar gets an Up arrow.
 */
package com.dalraria;

import android.os.Bundle;
import android.widget.TextView;

import com.dalraria.appex.R;

/**
 * Shows the app name and its version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView version = findViewById(R.id.about_version);
        version.setText(getString(R.string.version_value, BuildConfig.VERSION_NAME));

        // Comes after setContentView, because showUpToolbar looks up the layout's toolbar view.
        showUpToolbar();
    }
}
