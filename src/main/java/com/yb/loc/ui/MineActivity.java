/*
 * Shows the user's profile page: the phone number, a membership panel and rows that open other
 * screens. At the end of view setup it posts the stored user ID to the mine endpoint. A reply with
 * r == 0 fills in the phone and saves the pay type, and for vip 1 or 0 it saves the VIP level to
 * UserSession and switches the panel's background, colours and texts between the member and
 * non-member looks. A share row builds a full-screen dialog whose two buttons each fetch share
 * text and a poster from the share endpoint, copy the text to the clipboard and hand the poster to
 * WeChat, one to a chat and one to moments. Lifecycle methods report events to the analytics
 * agent.
 */
package com.yb.loc.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tzh.mob.R;
import com.umeng.analytics.MobclickAgent;
import com.yb.loc.session.ApiClient;
import com.yb.loc.session.HttpCallback;
import com.yb.loc.session.UserSession;
import com.yb.loc.stats.ProgressDialogHelper;
import com.yb.loc.util.AppUtils;
import com.yb.loc.util.DateUtils;
import com.yb.loc.util.WeChatShare;

import java.util.HashMap;
import java.util.Map;

import org.xutils.common.Callback;
import org.json.JSONObject;

public class MineActivity extends Activity{

    private LinearLayout btnBack;
    private TextView tvTitle;

    private TextView tvPhone;

    /**
     * Panel whose background is swapped by the profile reply, depending on vip.
     */
    private RelativeLayout layoutFunction;

    /**
     * Link to BuyActivity; the profile reply hides it for vip 1 and shows it for vip 0.
     */
    private TextView tvUnlock;
    private TextView tvFunctionOne;
    private TextView tvFunctionTwo;

    private RelativeLayout layoutMyLocation;
    private RelativeLayout layoutAppoint;
    private RelativeLayout layoutService;
    private RelativeLayout layoutShare;

    private RelativeLayout layoutSetLocation;
    private RelativeLayout layoutSet;

    private void initViews(){
        // The back control in the title bar just finishes this activity.
        btnBack = (LinearLayout)findViewById(R.id.btn_left);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MineActivity.this.finish();
            }
        });

        tvTitle = (TextView)findViewById(R.id.title_name);
        tvTitle.setText(getString(R.string.title_mine));

        tvPhone = (TextView)findViewById(R.id.qb_mine_phone);

        layoutFunction = (RelativeLayout)findViewById(R.id.view_person_function);

        tvFunctionOne = (TextView)findViewById(R.id.person_function_one);
        tvFunctionTwo = (TextView)findViewById(R.id.person_function_two);

        // Starts the purchase screen with no extras.
        tvUnlock = (TextView)findViewById(R.id.qb_mine_unlock);
        tvUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MineActivity.this,BuyActivity.class);
                startActivity(intent);
            }
        });

        // This row and the ones below each start their target activity with no extras and leave
        // this page on the back stack.
        layoutMyLocation = (RelativeLayout)findViewById(R.id.rl_my_location);
        layoutMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MineActivity.this,LocationActivity.class);
                startActivity(intent);
            }
        });

        layoutAppoint = (RelativeLayout)findViewById(R.id.rl_appoint);
        layoutAppoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MineActivity.this, RemindActivity.class);
                startActivity(intent);
            }
        });

        layoutService = (RelativeLayout)findViewById(R.id.rl_me_service);
        layoutService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MineActivity.this,ServiceActivity.class);
                startActivity(intent);
            }
        });

        layoutShare = (RelativeLayout)findViewById(R.id.rl_me_share);
        layoutShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The layout is inflated with no parent, because the dialog adopts it as content
                // further down; a new view and dialog are built on every tap of the share row.
                LayoutInflater inflater = LayoutInflater.from(MineActivity.this);
                View view = inflater.inflate(R.layout.layout_share_pop, null);

                // Declared final so the cancel listener below can dismiss this exact dialog.
                final Dialog shareDialog = new Dialog(MineActivity.this);

                Button btnWechat = (Button)view.findViewById(R.id.qb_share_pop_wechat);
                btnWechat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The spinner is closed in the finally of onSuccess and in onError and
                        // onCancelled.
                        ProgressDialogHelper.showProgress(MineActivity.this);

                        Map<String,String> params = new HashMap<String,String>();
                        // The share request carries only the user ID taken from the session.
                        params.put("uid",UserSession.getInstance().getUserId());
                        ApiClient.getInstance(MineActivity.this).share(params,new HttpCallback() {
                            @Override
                            public void onFinished() {}

                            @Override
                            public void onSuccess(String result) {
                                try{
                                    if(DateUtils.isNotEmpty(result)){
                                        JSONObject jsonObject = new JSONObject(result);
                                        // Only r == 0 acts. stext and sposter are read with
                                        // getString, so a missing key jumps to the catch and skips
                                        // the share, while the spinner still closes.
                                        if(jsonObject.has("r") && jsonObject.getInt("r") == 0){
                                            String stext = jsonObject.getString("stext");
                                            // The copy runs before the image share, so the text is
                                            // on the clipboard even if the WeChat step throws.
                                            AppUtils.copyToClipboard(MineActivity.this,stext,MineActivity.this.getString(R.string.text_copy_success));

                                            String sposter = jsonObject.getString("sposter");
                                            // A new WeChatShare is built for each successful
                                            // reply, and the poster value is passed to it
                                            // unchanged.
                                            WeChatShare wxShare = new WeChatShare(MineActivity.this);
                                            // 0: share to a WeChat chat
                                            wxShare.shareImage(SendMessageToWX.Req.WXSceneSession,sposter);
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

                Button btnCircle = (Button)view.findViewById(R.id.qb_share_pop_circle);
                // Same flow as the chat button; only the scene passed to shareImage differs.
                btnCircle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ProgressDialogHelper.showProgress(MineActivity.this);

                        Map<String,String> params = new HashMap<String,String>();
                        params.put("uid",UserSession.getInstance().getUserId());
                        ApiClient.getInstance(MineActivity.this).share(params,new HttpCallback() {
                            @Override
                            public void onFinished() {
                                // In this copy onFinished closes the spinner too, unlike the chat
                                // button above.
                                ProgressDialogHelper.dismissProgress();
                            }

                            @Override
                            public void onSuccess(String result) {
                                try{
                                    if(DateUtils.isNotEmpty(result)){
                                        JSONObject jsonObject = new JSONObject(result);
                                        // Same reply rules as the chat button: r == 0 is required,
                                        // and a missing stext or sposter ends in the catch.
                                        if(jsonObject.has("r") && jsonObject.getInt("r") == 0){
                                            String stext = jsonObject.getString("stext");
                                            AppUtils.copyToClipboard(MineActivity.this,stext,MineActivity.this.getString(R.string.text_copy_success));

                                            String sposter = jsonObject.getString("sposter");
                                            WeChatShare wxShare = new WeChatShare(MineActivity.this);
                                            // 1: share to WeChat moments
                                            wxShare.shareImage(SendMessageToWX.Req.WXSceneTimeline,sposter);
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

                Button btnCancel = (Button)view.findViewById(R.id.qb_share_pop_cancel);
                // The share dialog stays open after either WeChat button; this button, or Back,
                // closes it.
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (shareDialog != null) {
                            try {
                                // Any exception from dismiss is ignored.
                                shareDialog.dismiss();
                            } catch (Exception e) {}
                        }
                    }
                });

                // The content is set before the window attributes are changed below.
                shareDialog.setContentView(view);

                Window window = shareDialog.getWindow();
                if (window != null) {
                    // A transparent window background with FILL_PARENT width and height makes the
                    // dialog cover the screen, so the inflated layout supplies all of its look.
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.width = WindowManager.LayoutParams.FILL_PARENT;
                    lp.height = WindowManager.LayoutParams.FILL_PARENT;
                    window.setAttributes(lp);
                    window.setGravity(Gravity.CENTER);
                }

                // Back closes the dialog, but a touch outside its content does not.
                shareDialog.setCancelable(true);
                shareDialog.setCanceledOnTouchOutside(false);
                shareDialog.show();
            }
        });

        layoutSetLocation = (RelativeLayout)findViewById(R.id.rl_me_set_location);
        layoutSetLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MineActivity.this,LocationSettingActivity.class);
                startActivity(intent);
            }
        });

        layoutSet = (RelativeLayout)findViewById(R.id.rl_me_set);
        layoutSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MineActivity.this,SettingActivity.class);
                startActivity(intent);
            }
        });

        // The profile request runs only after every view above has been looked up, because
        // onSuccess writes to tvPhone, layoutFunction, tvUnlock and both function labels.
        ProgressDialogHelper.showProgress(MineActivity.this);

        Map<String,String> params = new HashMap<String,String>();
        params.put("uid", UserSession.getInstance().getUserId());
        ApiClient.getInstance(MineActivity.this).mine(params,new HttpCallback() {
            @Override
            public void onFinished() {
                ProgressDialogHelper.dismissProgress();
            }

            @Override
            public void onSuccess(String result) {
                try{
                    if(DateUtils.isNotEmpty(result)){
                        JSONObject jsonObject = new JSONObject(result);
                        // Any reply other than r == 0 leaves the page as the layout defines it and
                        // only closes the spinner.
                        if(jsonObject.has("r") && jsonObject.getInt("r") == 0){
                            String phone = jsonObject.getString("phone");
                            tvPhone.setText(phone);

                            // The pay type is stored as the raw string from the reply.
                            String payType = jsonObject.getString("pay_type");
                            UserSession.getInstance().setPayType(payType);

                            // Only vip 1 and vip 0 change anything. Any other value stores no
                            // level and leaves the panel in its layout default, though the phone
                            // and pay type are already set.
                            int vip = jsonObject.getInt("vip");
                            if(1 == vip){
                                UserSession.getInstance().setVipLevel(vip);

                                layoutFunction.setBackgroundResource(R.drawable.ic_psn_fun_vp);

                                tvUnlock.setVisibility(View.GONE);

                                tvFunctionOne.setTextColor(getResources().getColor(R.color.color_unlock_vip));
                                tvFunctionOne.setText(getResources().getString(R.string.text_unlock_vip));

                                // The due-date label and the service value are joined with no
                                // separator; a service value S shows as the label text followed
                                // directly by S.
                                String service = jsonObject.getString("service");
                                tvFunctionTwo.setTextColor(getResources().getColor(R.color.color_unlock_vip));
                                tvFunctionTwo.setText(getResources().getString(R.string.text_service_duedate) + service);
                            }else if(vip == 0){
                                // Non-member branch: stores level 0, uses the plain background,
                                // shows the unlock link and uses the non-member colour and texts.
                                UserSession.getInstance().setVipLevel(vip);

                                layoutFunction.setBackgroundResource(R.drawable.ic_psn_fun);

                                tvUnlock.setVisibility(View.VISIBLE);

                                tvFunctionOne.setTextColor(getResources().getColor(R.color.color_unlock_no_vip));
                                tvFunctionOne.setText(getResources().getString(R.string.text_unlock_no_vip));

                                tvFunctionTwo.setTextColor(getResources().getColor(R.color.color_unlock_no_vip));
                                tvFunctionTwo.setText(getResources().getString(R.string.text_unlock_no_vip_desc));
                            }
                        }
                    }
                }catch (Exception e){

                } finally {
                    // The spinner closes here whether parsing succeeded or failed.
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
        setContentView(R.layout.layout_frag_psn);
        // View setup, which also starts the profile request, runs only once, on creation, so the
        // page is not refreshed on resume.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // No timer or request is cancelled here; only the analytics event is sent.
        MobclickAgent.onEvent(this,"onDestroy");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode,event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the newer intent, so the getIntent call in processIntent during onResume sees it.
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

        // processIntent runs on every resume, after the analytics event.
        processIntent();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the analytics event is added to the default stop handling.
        MobclickAgent.onEvent(this,"onStop");
    }
}
