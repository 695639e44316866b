/*
 * Shows the contact screen: a title bar whose back button finishes the activity, an entry that
 * opens AddFriendActivity, and a police entry that opens the phone dialer with selectedPhone. The
 * police entry first asks for CALL_PHONE on API 23 and later, then opens the dialer. On every
 * resume, loadContacts posts the user id to appointList behind a progress dialog that all four
 * callbacks dismiss. Each lifecycle callback also records an analytics event with the callback's
 * name.
 */
package com.yb.loc.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tzh.mob.R;
import com.umeng.analytics.MobclickAgent;
import com.yb.loc.session.ApiClient;
import com.yb.loc.session.HttpCallback;
import com.yb.loc.session.UserSession;
import com.yb.loc.stats.ProgressDialogHelper;
import com.yb.loc.util.DateUtils;
import com.yb.loc.util.DialogUtils;

import java.util.HashMap;
import java.util.Map;

import org.xutils.common.Callback;
import org.json.JSONObject;

/**
 *  联系人界面
 */
public class ContactActivity extends Activity {

    private LinearLayout leftButton;
    private TextView titleView;

    private RecyclerView contactRecycler;
    private LinearLayout addContactLayout;
    private LinearLayout policeLayout;

    /**
     * Number the police entry dials. A null or empty value stops the click at a toast, so the
     * dialer is opened only with a non-empty number.
     */
    private String selectedPhone;


    /**
     * Binds views from the layout set in onCreate, so it must run after setContentView; before
     * that, findViewById returns null and the listener calls would throw.
     */
    private void initViews() {
        leftButton = (LinearLayout) findViewById(R.id.btn_left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView = (TextView) findViewById(R.id.title_name);
        titleView.setText(getString(R.string.title_contact));

        addContactLayout = (LinearLayout) findViewById(R.id.layout_add_contact);
        addContactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addIntent = new Intent(ContactActivity.this, AddFriendActivity.class);
                startActivity(addIntent);
            }
        });

        policeLayout = (LinearLayout) findViewById(R.id.layout_police);
        policeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DateUtils.isEmpty guards both null and empty, so the "tel:" URI below is never
                // built from a missing number.
                if(DateUtils.isEmpty(selectedPhone)) {
                    DialogUtils.showToast(ContactActivity.this,getResources().getString(R.string.tips_no_select_contact));
                    return;
                }
                // Runtime permissions exist only from API 23 (M). On older devices CALL_PHONE is
                // granted at install, so the whole check is skipped.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                        int targetSdkVersion = info.applicationInfo.targetSdkVersion;
                        int callPermission;
                        // The checker is chosen by the app's target SDK. For targets below M,
                        // PermissionChecker also looks at app-op state, which ActivityCompat's
                        // plain check does not. A failure reading the package info is swallowed
                        // and the dial still goes ahead.
                        if(targetSdkVersion >= Build.VERSION_CODES.M) {
                            callPermission = ActivityCompat.checkSelfPermission(ContactActivity.this, Manifest.permission.CALL_PHONE);
                        }else {
                            callPermission = PermissionChecker.checkSelfPermission(ContactActivity.this, Manifest.permission.CALL_PHONE);
                        }
                        if(callPermission != PackageManager.PERMISSION_GRANTED) {
                            // The request is asynchronous with request code 1, so the dial below
                            // proceeds at once without waiting for the user's answer.
                            ActivityCompat.requestPermissions(ContactActivity.this, new String[] {Manifest.permission.CALL_PHONE}, 1);
                        }
                    }catch (Exception ex) {
                    }
                }
                try{
                    // ACTION_DIAL only opens the dialer with the number filled in and needs no
                    // permission. The user still has to press call, and an
                    // ActivityNotFoundException on a device without a dialer is caught.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // For example, selectedPhone "12345" becomes the URI tel:12345.
                    Uri data = Uri.parse("tel:" + selectedPhone);
                    intent.setData(data);
                    startActivity(intent);
                }catch (Exception ex) {
                }
            }
        });


        contactRecycler = (RecyclerView) findViewById(R.id.recycleview_contact);
    }

    /**
     * Runs from onResume, so the request repeats each time the screen returns to the foreground,
     * for example after AddFriendActivity closes.
     */
    private void loadContacts() {

        Intent intent = getIntent();

        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", UserSession.getInstance().getUserId());

        // Shown before the request starts. onFinished, onError, onCancelled and onSuccess each
        // dismiss it, so the dialog goes away whichever way the call ends.
        ProgressDialogHelper.showProgress(this);
        ApiClient.getInstance(this).appointList(params, new HttpCallback() {
            @Override
            public void onFinished() {
                // The dialog shown just above is dismissed once the request has finished.
                ProgressDialogHelper.dismissProgress();
            }

            @Override
            public void onError(Throwable e, boolean isOnCallback) {
                ProgressDialogHelper.dismissProgress();
            }

            @Override
            public void onCancelled(Callback.CancelledException c) {
                ProgressDialogHelper.dismissProgress();
            }

            @Override
            public void onSuccess(String body) {
                try{
                    // The body is parsed only when it is non-empty. A JSON error is caught, and
                    // the finally block still dismisses the dialog.
                    if(DateUtils.isNotEmpty(body)) {
                        JSONObject jsObj = new JSONObject(body);
                        if(jsObj.has("r")) {
                            int r = jsObj.getInt("r");
                            if(jsObj.has("errmsg")) {
                                String errMsg = jsObj.getString("errmsg");
                            }
                        }
                    }
                }catch (Exception ex) {
                }finally {
                    ProgressDialogHelper.dismissProgress();
                }
            }
        });

    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onEvent(this, "onCreate");
        // requestWindowFeature must come before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_frg_sos_fnd);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MobclickAgent.onEvent(this, "onDestroy");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest launch instead of the
        // first.
        setIntent(intent);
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
        // Reloads the list on every resume rather than once in onCreate.
        loadContacts();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onStop() {
        super.onStop();
        MobclickAgent.onEvent(this, "onStop");
    }

}
