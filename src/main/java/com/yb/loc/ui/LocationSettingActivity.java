/*
 * Gives two shortcuts out of the app. One row opens the system's location-source settings. The
 * other shows a toast and then opens this package's app-details page, where permissions are
 * granted. No result comes back to this screen; it only launches system activities, and its
 * lifecycle overrides report analytics events after their super calls.
 */
package com.yb.loc.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tzh.mob.R;
import com.umeng.analytics.MobclickAgent;
import com.yb.loc.util.DialogUtils;

/**
 * 定位设置: opens the phone's location settings and this app's permission page.
 */
public class LocationSettingActivity extends Activity {

    private LinearLayout btnBack;
    private TextView tvTitle;

    private RelativeLayout layoutLocationSource;
    private RelativeLayout layoutPermission;

    private void initViews() {
        btnBack = (LinearLayout) findViewById(R.id.btn_left);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvTitle = (TextView) findViewById(R.id.title_name);
        tvTitle.setText(getString(R.string.title_location_setting));

        layoutLocationSource = (RelativeLayout) findViewById(R.id.rl_location_source);
        layoutLocationSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the system screen for turning location services on. startActivity throws
                // ActivityNotFoundException if no app handles the action, and nothing here catches
                // it.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });

        layoutPermission = (RelativeLayout) findViewById(R.id.rl_location_permission);
        layoutPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same page MainActivity.openAppSettings opens.
                DialogUtils.showToast(LocationSettingActivity.this, getString(R.string.please_open_permissions));
                // The toast is shown first, so it is still visible when the system page opens.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The "package" URI with getPackageName() points the intent at this app's own
                // details page rather than at a list of apps.
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onEvent(this, "onCreate");
        // Must come before setContentView, because Android rejects window features once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_location_setting);
        // initViews runs after the layout is set so that findViewById can find the rows.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MobclickAgent.onEvent(this, "onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onEvent(this, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onEvent(this, "onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        MobclickAgent.onEvent(this, "onStop");
    }
}
