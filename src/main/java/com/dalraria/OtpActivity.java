package com.dalraria;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalraria.appex.R;

/**
 * First OTP sign-in: shows the key to add to the authenticator app, then verifies a code as
 * OtpCodeVerify does.
 */
public class OtpActivity extends OtpCodeVerify {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.signin_otp_key_label).setVisibility(View.VISIBLE);
        TextView key = (TextView) findViewById(R.id.signin_otp_key);
        key.setText(getIntent().getStringExtra("otpkey"));
        key.setVisibility(View.VISIBLE);
    }
}
