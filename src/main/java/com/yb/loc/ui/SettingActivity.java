/*
 * Shows a settings screen with two rows, each opening WebActivity with a title and a page address
 * taken from ApiClient's singleton, plus a back button in the title bar that closes the screen.
 * onCreate removes the window title, inflates the layout and only then wires the views. Every
 * lifecycle callback shown reports an analytics event named after that callback.
 */
package com.yb.loc.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tzh.mob.R;
import com.umeng.analytics.MobclickAgent;
import com.yb.loc.session.ApiClient;

/**
 * 设置: the user agreement and the privacy policy.
 */
public class SettingActivity extends Activity {

    private LinearLayout btnBack;
    private TextView tvTitle;

    private RelativeLayout layoutAgreement;
    private RelativeLayout layoutPrivacy;

    /**
     * Must run after setContentView, because each findViewById looks up views in the inflated
     * layout_setting; before it they return null and the casts and listener calls fail.
     */
    private void initViews() {
        btnBack = (LinearLayout) findViewById(R.id.btn_left);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvTitle = (TextView) findViewById(R.id.title_name);
        tvTitle.setText(getString(R.string.title_setting));

        layoutAgreement = (RelativeLayout) findViewById(R.id.rl_user_agreement);
        layoutAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WebActivity gets the page from the "title" and "url" extras; the privacy row
                // below builds the same intent with its own string and address.
                Intent intent = new Intent(SettingActivity.this, WebActivity.class);
                intent.putExtra("title", getString(R.string.text_user_agreement));
                // The address is read when the row is clicked, so it is whatever ApiClient's
                // instance holds at that moment.
                intent.putExtra("url", ApiClient.getInstance(SettingActivity.this).userProtocolUrl);
                startActivity(intent);
            }
        });

        layoutPrivacy = (RelativeLayout) findViewById(R.id.rl_privacy_policy);
        layoutPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, WebActivity.class);
                intent.putExtra("title", getString(R.string.text_privacy_policy));
                intent.putExtra("url", ApiClient.getInstance(SettingActivity.this).privacyUrl);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onEvent(this, "onCreate");
        // Window features must be requested before setContentView; Android throws if the order is
        // reversed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_setting);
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
