/*
 * Places a VIP order with the user id, the platform and the plan's type and amount taken from
 * string resources, then passes the server's order to WeChat through the IWXAPI created in
 * onCreate. Both order endpoints share PayCallback, which handles r and errmsg the same way; the
 * routes differ only in send, which builds either a mini program launch or a PayReq. The agreement
 * link opens WebActivity on ApiClient's paymentUrl.
 */
package com.yb.loc.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tzh.mob.R;
import com.umeng.analytics.MobclickAgent;
import com.yb.loc.session.ApiClient;
import com.yb.loc.session.HttpCallback;
import com.yb.loc.session.UserSession;
import com.yb.loc.stats.ProgressDialogHelper;
import com.yb.loc.util.DateUtils;
import com.yb.loc.util.DialogUtils;
import com.yb.loc.wxapi.WxApiHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 开通VIP: orders the VIP plan and hands the order to WeChat, by in-app pay or through the mini
 * program, as the session's pay type says. The user becomes VIP only when the server says so.
 */
public class BuyActivity extends Activity {

    private LinearLayout btnBack;
    private TextView tvTitle;

    private TextView tvAgreement;
    private Button btnPay;

    /**
     * Created and registered in onCreate before initViews, so the click handlers never see it
     * null.
     */
    private IWXAPI wxApi;

    private void initViews() {
        btnBack = (LinearLayout) findViewById(R.id.btn_left);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvTitle = (TextView) findViewById(R.id.title_name);
        tvTitle.setText(getString(R.string.title_buy));

        tvAgreement = (TextView) findViewById(R.id.tv_buy_agreement);
        tvAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BuyActivity.this, WebActivity.class);
                intent.putExtra("title", getString(R.string.text_payment_agreement));
                intent.putExtra("url", ApiClient.getInstance(BuyActivity.this).paymentUrl);
                startActivity(intent);
            }
        });

        btnPay = (Button) findViewById(R.id.btn_buy_pay);
        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays up until PayCallback dismisses it.
                ProgressDialogHelper.showProgress(BuyActivity.this);

                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", UserSession.getInstance().getUserId());
                params.put("os", "android");
                params.put("tt", getString(R.string.vip_plan_type));
                params.put("mm", getString(R.string.vip_plan_amount));
                // The literal goes first, so a null pay type falls through to app pay, as the
                // empty default "" does.
                if ("xcx".equals(UserSession.getInstance().getPayType())) {
                    ApiClient.getInstance(BuyActivity.this).xcxPay(params, new PayCallback() {
                        @Override
                        boolean send(JSONObject order) throws Exception {
                            // WXEntryActivity handles the return from the mini program.
                            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                            // getString throws when a key is missing; onSuccess catches it, so an
                            // incomplete order fails with no toast.
                            req.userName = order.getString("username");
                            req.path = order.getString("path");
                            // The release type launches the published mini program.
                            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
                            return wxApi.sendReq(req);
                        }
                    });
                } else {
                    ApiClient.getInstance(BuyActivity.this).appPay(params, new PayCallback() {
                        @Override
                        boolean send(JSONObject order) throws Exception {
                            // WXPayEntryActivity handles the result of the payment.
                            PayReq req = new PayReq();
                            // Each PayReq field is copied unchanged, as a string, from the order
                            // key of the same lowercase name.
                            req.appId = order.getString("appid");
                            req.partnerId = order.getString("partnerid");
                            req.prepayId = order.getString("prepayid");
                            req.nonceStr = order.getString("noncestr");
                            req.timeStamp = order.getString("timestamp");
                            req.packageValue = order.getString("package");
                            req.sign = order.getString("sign");
                            return wxApi.sendReq(req);
                        }
                    });
                }
            }
        });
    }

    /**
     * The "r"/"errmsg" handling both orders share; send hands an r 0 answer to WeChat.
     */
    private abstract class PayCallback implements HttpCallback {
        /**
         * Returns what sendReq returned; false makes onSuccess show the pay_fail toast.
         */
        abstract boolean send(JSONObject order) throws Exception;

        @Override
        public void onFinished() {
            ProgressDialogHelper.dismissProgress();
        }

        @Override
        public void onSuccess(String result) {
            try {
                if (DateUtils.isNotEmpty(result)) {
                    // An empty body, a missing "r" or an r other than 0 or -1 ends with only the
                    // dialog dismissed.
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("r")) {
                        int r = jsonObject.getInt("r");
                        String errmsg = "";
                        if (jsonObject.has("errmsg"))
                            errmsg = jsonObject.getString("errmsg");
                        if (r == 0) {
                            // sendReq fails when no WeChat app is installed.
                            if (!send(jsonObject)) {
                                DialogUtils.showToast(BuyActivity.this, getString(R.string.pay_fail));
                            }
                        } else if (-1 == r) {
                            // When errmsg is absent, the alert is empty.
                            DialogUtils.showSimpleAlertDialog(BuyActivity.this, errmsg);
                        }
                    }
                }
            } catch (Exception e) {

            } finally {
                // onFinished, onError and onCancelled also dismiss, so the dialog clears on every
                // path.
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
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onEvent(this, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_buy);
        // The app id must be registered with WeChat before sendReq can hand over a request.
        wxApi = WXAPIFactory.createWXAPI(this, WxApiHelper.getInstance().getAppId());
        wxApi.registerApp(WxApiHelper.getInstance().getAppId());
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
