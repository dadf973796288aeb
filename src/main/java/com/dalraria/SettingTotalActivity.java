/*
 * Inflates the settings layout, opens SettingAccountInfoActivity on each tap of the account entry,
 * and sets up the toolbar through BaseActivity's showUpToolbar.
 */
package com.dalraria;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalraria.appex.R;

/**
 * Settings list; its one entry opens the account info screen.
 */
public class SettingTotalActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_total);
        findViewById(R.id.setting_account_entry).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(SettingTotalActivity.this, SettingAccountInfoActivity.class));
            }
        });

        showUpToolbar();
    }
}
