/*
 * Shows the account's customer id, user name and the device serial number on a settings screen,
 * with the serial field sized to half the screen width. When outer authentication is on, the
 * third-party user name replaces the plain one. A missing key shows empty text; an empty serial
 * shows Unknown, and any other serial is upper-cased. Whenever window focus changes, layout
 * positions are known, so the background image is resized from them.
 */
package com.dalraria;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalraria.appex.R;
import com.dalraria.util.DeviceUtil;
import com.dalraria.util.PreferenceUtil;

import java.util.Map;

public class SettingAccountInfoActivity extends BaseActivity {

    public TextView mCustomerIdValue;
    public TextView mUsernameValue;
    public TextView mSerialNumValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_account);

        mCustomerIdValue = findViewById(R.id.customer_id_value);
        mUsernameValue = findViewById(R.id.username_value);
        mSerialNumValue = findViewById(R.id.serial_num_value);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        // The cast works only while the serial view sits in a ConstraintLayout. The width becomes
        // half the screen, e.g. 1080 px gives 540 px, and takes effect through the requestLayout
        // call.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mSerialNumValue.getLayoutParams();//取控件textView当前的布局参数
        params.width = width / 2;
        mSerialNumValue.requestLayout();
        Map<String, String> mUserInfo = PreferenceUtil.getUserInfo();
        mCustomerIdValue.setText(mUserInfo.containsKey("CUSTOMERID") ? mUserInfo.get("CUSTOMERID") : "");

        if (PreferenceUtil.isOuterAuth()) {
            mUsernameValue.setText(mUserInfo.containsKey("THIRD_PARTY_USER") ? mUserInfo.get("THIRD_PARTY_USER") : "");
        } else {
            mUsernameValue.setText(mUserInfo.containsKey("USERNAME") ? mUserInfo.get("USERNAME") : "");
        }
        String serialNum = DeviceUtil.getSn(getApplicationContext());
        if (serialNum.isEmpty()) {
            serialNum = "Unknown";
        } else {
            serialNum = serialNum.toUpperCase();
        }
        mSerialNumValue.setText(serialNum);

        showUpToolbar();
    }

    /**
     * Inherit from android os <code>Activity.onOptionsItemSelected(MenuItem)</code>.
     * Closes the screen when the home item is selected.
     *
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            finish();
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on each focus gain and each focus loss, recomputing the height from the current
        // view positions every time.
        super.onWindowFocusChanged(hasFocus);
        ImageView tableBk =  findViewById(R.id.tableBk);
        ViewGroup.LayoutParams tableBkParams = tableBk.getLayoutParams();
        View line = findViewById(R.id.line);
        // The background covers three times the distance from its top to the line, e.g. 100 px
        // gives 300 px, plus the value dp2px returns.
        int tableBkHeight = (line.getTop() - tableBk.getTop()) * 3;
        tableBkParams.height = DeviceUtil.dp2px(this, 2) + tableBkHeight;//设置背景图片的高度
        tableBk.setLayoutParams(tableBkParams);
    }
}
