/*
 * Binds a phone number to the account on first login: the user asks for a verification code, types
 * it in, keeps the agreement box ticked and submits. The get-code button posts the phone to
 * sendCode, and a reply with r == 0 starts a 60-second countdown that keeps the button unclickable
 * until it ends. The submit button posts phone, code and channel to checkCode; on r == 0 the
 * returned uid and phone are stored in UserSession, client info is uploaded, and MainActivity
 * replaces this screen. Every callback of both requests closes the shared progress spinner.
 * Lifecycle methods report events to the analytics agent, and onDestroy cancels a running
 * countdown.
 */
package com.yb.loc.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
 * 首次登录--绑定手机账号
 */
public class LoginActivity extends Activity{

    private EditText etPhone;
    private EditText etCode;

    private TextView tvGetCode;

    private Button btnSubmit;

    private RelativeLayout layoutAgree;
    private ImageView imgAgree;
    private TextView tvUserTerms;
    private TextView tvPrivacyTerms;

    /**
     * Stays null until the first successful code request; each later success replaces it with a
     * new timer.
     */
    private CodeCountDownTimer countDownTimer;

    private int agreed = 0;//是否同意：0 否  1 是

    private void initViews(){
        etPhone = (EditText)findViewById(R.id.edt_bind_phone);
        etCode =(EditText)findViewById(R.id.edt_bind_code);

        tvGetCode = (TextView)findViewById(R.id.txt_get_code);

        layoutAgree = (RelativeLayout)findViewById(R.id.qb_login_layout_agree);

        // The box starts ticked, so the checked image and agreed = 1 are set together; the submit
        // check reads only the flag, so image and flag must always change in step.
        imgAgree = (ImageView)findViewById(R.id.qb_login_image_agree);
        imgAgree.setImageResource(R.mipmap.ic_ck_bl);
        agreed = 1;

        // Flips flag and image as a pair: 1 becomes 0 with the unchecked image, and 0 becomes 1
        // with the checked image.
        layoutAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(agreed == 0){
                    imgAgree.setImageResource(R.mipmap.ic_ck_bl);
                    agreed = 1;
                }else{
                    imgAgree.setImageResource(R.mipmap.ic_by_cn);
                    agreed = 0;
                }
            }
        });

        // Opens WebActivity with the "title" and "url" extras, taking the user-agreement URL from
        // the ApiClient instance.
        tvUserTerms = (TextView)findViewById(R.id.txt_third_terms);
        tvUserTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this,WebActivity.class);
                intent.putExtra("title",LoginActivity.this.getString(R.string.text_user_agreement));
                intent.putExtra("url", ApiClient.getInstance(LoginActivity.this).userProtocolUrl);
                startActivity(intent);
            }
        });

        // Same pattern as the agreement link, but with the privacy-policy title and URL.
        tvPrivacyTerms = (TextView)findViewById(R.id.txt_yinsi_terms);
        tvPrivacyTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this,WebActivity.class);
                intent.putExtra("title",LoginActivity.this.getString(R.string.text_privacy_policy));
                intent.putExtra("url", ApiClient.getInstance(LoginActivity.this).privacyUrl);
                startActivity(intent);
            }
        });

        tvGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = etPhone.getText().toString();
                // Only emptiness is checked, so any non-empty text is sent; the client makes no
                // format check.
                if(DateUtils.isEmpty(phone)){
                    DialogUtils.showToast(LoginActivity.this,LoginActivity.this.getString(R.string.please_input_right_phone_number));
                    return;
                }

                // The spinner is shown before the request, and each callback below closes it.
                ProgressDialogHelper.showProgress(LoginActivity.this);

                Map<String,String> params = new HashMap<String, String>();
                params.put("phone",phone);
                ApiClient.getInstance(LoginActivity.this).sendCode(params, new HttpCallback() {
                    @Override
                    public void onFinished() {
                        // The spinner closes once the request has finished, whatever its
                        // outcome.
                        ProgressDialogHelper.dismissProgress();
                    }

                    @Override
                    public void onSuccess(String result) {
                        try{
                            // The reply must be JSON with an integer r. r == 0 means the code was
                            // sent, r == -1 shows errmsg in an alert, and any other value or a
                            // reply without r only closes the spinner. Parse errors end in the
                            // empty catch.
                            if(DateUtils.isNotEmpty(result)){
                                JSONObject jsonObject = new JSONObject(result);
                                if(jsonObject.has("r")){
                                    int r = jsonObject.getInt("r");
                                    // Defaults to empty, so the isNotEmpty check skips the toast
                                    // when the server sends no message.
                                    String errmsg = "";
                                    if(jsonObject.has("errmsg"))
                                        errmsg = jsonObject.getString("errmsg");
                                    if(r == 0){
                                        // 60 * 1000 = 60000 ms of countdown with a tick every 1000
                                        // ms.
                                        countDownTimer = new CodeCountDownTimer(60 * 1000,1000);
                                        countDownTimer.start();
                                        // Blocks a second request and a second timer while the
                                        // countdown runs; onFinish makes the label clickable
                                        // again.
                                        tvGetCode.setClickable(false);
                                        if(DateUtils.isNotEmpty(errmsg))
                                            DialogUtils.showToast(LoginActivity.this,errmsg);
                                    }else if(-1 == r){
                                        DialogUtils.showSimpleAlertDialog(LoginActivity.this,errmsg);
                                    }
                                }
                            }
                        }catch (Exception e){

                        }finally {
                            ProgressDialogHelper.dismissProgress();
                        }
                    }

                    @Override
                    public void onError(Throwable error, boolean isOnCallback) {
                        ProgressDialogHelper.dismissProgress();
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cancelled) {
                        ProgressDialogHelper.dismissProgress();
                    }
                });
            }
        });

        btnSubmit = (Button)findViewById(R.id.btn_bind_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: phone, then code, then agreement. The first one that
                // fails shows a toast and returns before any request is made.
                final String phone = etPhone.getText().toString();
                if(DateUtils.isEmpty(phone)){
                    DialogUtils.showToast(LoginActivity.this,LoginActivity.this.getString(R.string.please_input_right_phone_number));
                    return;
                }

                final String code = etCode.getText().toString();
                if(DateUtils.isEmpty(code)){
                    DialogUtils.showToast(LoginActivity.this,LoginActivity.this.getString(R.string.please_input_right_code));
                    return;
                }

                if(agreed == 0){
                    DialogUtils.showToast(LoginActivity.this,LoginActivity.this.getString(R.string.please_agree_login_protocol));
                    return;
                }

                ProgressDialogHelper.showProgress(LoginActivity.this);

                Map<String,String> params = new HashMap<String, String>();
                params.put("phone",phone);
                params.put("code",code);
                // The channel comes from UserSession and is sent with the phone and code.
                params.put("channel", UserSession.getInstance().getChannel());
                ApiClient.getInstance(LoginActivity.this).checkCode(params, new HttpCallback() {
                    @Override
                    public void onFinished() {
                        ProgressDialogHelper.dismissProgress();
                    }

                    @Override
                    public void onSuccess(String result) {
                        try{
                            if(DateUtils.isNotEmpty(result)){
                                JSONObject jsonObject = new JSONObject(result);
                                if(jsonObject.has("r")){
                                    int r = jsonObject.getInt("r");
                                    String errmsg = "";
                                    if(jsonObject.has("errmsg"))
                                        errmsg = jsonObject.getString("errmsg");
                                    if(r == 0){
                                        if(DateUtils.isNotEmpty(errmsg))
                                            DialogUtils.showToast(LoginActivity.this,errmsg);
                                        // getString throws if "uid" or "phone" is missing; the
                                        // catch swallows that, so the user stays on this screen
                                        // and nothing is stored.
                                        String uid = jsonObject.getString("uid");
                                        UserSession.getInstance().setUserId(uid);
                                        String tel = jsonObject.getString("phone");
                                        UserSession.getInstance().setPhone(tel);
                                        // uid and phone are stored in the session before
                                        // uploadClientInfo is called.
                                        UserSession.getInstance().uploadClientInfo();

                                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                        startActivity(intent);
                                        // finish takes the login screen off the back stack, so
                                        // Back from MainActivity does not return here.
                                        finish();
                                    }else if(-1 == r){
                                        // An r == -1 reply with an empty errmsg shows nothing; the
                                        // spinner still closes.
                                        if(DateUtils.isNotEmpty(errmsg))
                                            DialogUtils.showSimpleAlertDialog(LoginActivity.this,errmsg);
                                    }
                                }
                            }
                        }catch (Exception e){

                        }finally {
                            ProgressDialogHelper.dismissProgress();
                        }
                    }

                    @Override
                    public void onError(Throwable error, boolean isOnCallback) {
                        ProgressDialogHelper.dismissProgress();
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cancelled) {
                        ProgressDialogHelper.dismissProgress();
                    }
                });
            }
        });
    }

    /**
     * Drives the get-code label. Each tick writes the remaining seconds, and finishing restores
     * the original text and clickability. It reaches tvGetCode through the enclosing activity.
     */
    private class CodeCountDownTimer extends CountDownTimer{
        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            tvGetCode.setText(getResources().getString(R.string.text_get_code));
            tvGetCode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division gives whole seconds: 42500 ms left shows 42 between the two words.
            tvGetCode.setText("剩余" + String.valueOf(millisUntilFinished / 1000) + "秒");
        }
    }

    private void processIntent(){
        Intent intent = getIntent();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The analytics event name matches the lifecycle step.
        MobclickAgent.onEvent(this,"onCreate");
        // requestWindowFeature must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_login_bind_mobile);
        // initViews must follow setContentView, because findViewById needs the inflated layout.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MobclickAgent.onEvent(this,"onDestroy");
        // Null when no code was ever sent; cancelling stops ticks from writing to the label of a
        // destroyed activity.
        if(countDownTimer != null)
            countDownTimer.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode,event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the newer intent, so a later getIntent, such as the one in processIntent during
        // onResume, sees it.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onEvent(this,"onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onEvent(this,"onResume");

        processIntent();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MobclickAgent.onEvent(this,"onStop");
    }
}
