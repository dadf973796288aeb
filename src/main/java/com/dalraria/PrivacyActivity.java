/*
 * Both buttons end this screen: accepting records the choice in preferences and opens
 * LoginActivity, while declining just finishes.
 */
package com.dalraria;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalraria.appex.R;
import com.dalraria.util.PreferenceUtil;

/**
 * Shown on the first run: the user accepts the privacy policy before the login screen opens, or
 * declines and leaves.
 */
public class PrivacyActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin_privacy);
        findViewById(R.id.signin_privacy_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both flags are saved before the login screen starts, and the privacyReturn extra
                // lets LoginActivity see that it was opened from here.
                PreferenceUtil.setValue("FIRSTRUNNING", "0");
                PreferenceUtil.setValue("ACCEPTPOLICY", "1");
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.putExtra("privacyReturn", true);
                startActivity(intent);
                finish();
            }
        });
        findViewById(R.id.signin_privacy_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining saves nothing, so the stored preference values stay as they were.
                finish();
            }
        });
    }
}
