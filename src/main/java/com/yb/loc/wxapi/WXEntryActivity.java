/*
 * Receives callbacks from the WeChat open SDK: onCreate and onNewIntent pass the incoming intent
 * to an IWXAPI, which calls back onReq or onResp. A return from a mini-program opens MainActivity.
 * A successful sign-in response has its code and state sent with session details to the server
 * through ApiClient.appCheck, and the JSON reply decides which extras MainActivity is started
 * with. Every branch of onResp closes the activity, the sign-in branch only once the server
 * callback arrives.
 */
package com.yb.loc.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tzh.mob.R;
import com.yb.loc.session.ApiClient;
import com.yb.loc.session.HttpCallback;
import com.yb.loc.session.UserSession;
import com.yb.loc.util.DateUtils;
import com.yb.loc.util.DialogUtils;
import com.yb.loc.ui.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.xutils.common.Callback;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI wxApi;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The false argument turns off the SDK's signature check; any exception while handling the
        // launch intent is dropped, and then no callback runs.
        this.wxApi = WXAPIFactory.createWXAPI(this, WxApiHelper.getInstance().getAppId(), false);
        try {
            this.wxApi.handleIntent(getIntent(), this);
        } catch (Exception e) {
        }
    }

    /**
     * Reuses the API object made in onCreate; setIntent keeps getIntent in step with the intent
     * being handled.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        this.wxApi.handleIntent(intent, this);
    }

    public void onReq(BaseReq req) {
        switch (req.getType()) {
        }
    }

    public void onResp(BaseResp resp) {
        switch (resp.errCode) {
        }
        // Returning from a mini-program shows a toast, opens MainActivity and closes this screen.
        if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            DialogUtils.showToast(this, getString(R.string.text_return_from_xcx));
            if (DateUtils.isNotEmpty(((WXLaunchMiniProgram.Resp) resp).extMsg)) {
            }
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else if (resp.getType() != ConstantsAPI.COMMAND_SENDAUTH) {
            finish();
        } else if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            SendAuth.Resp sendAuth = (SendAuth.Resp) resp;
            String code = sendAuth.code;
            String state = sendAuth.state;
            Map<String, String> params = new HashMap<>();
            // At most one identity field is sent: the user id when logged in, otherwise the
            // channel code as t_code if it is non-empty; a logged-out session with no channel code
            // sends neither.
            if (UserSession.getInstance().isLoggedIn()) {
                params.put("uid", UserSession.getInstance().getUserId());
            } else {
                String tj_code = UserSession.getInstance().getChannelCode();
                if (DateUtils.isNotEmpty(tj_code)) {
                    params.put("t_code", tj_code);
                }
            }
            params.put("code", code);
            params.put("state", state);
            params.put("channel", UserSession.getInstance().getChannel());
            params.put("ua", UserSession.getInstance().getUserAgent());
            // The screen stays open until a callback runs; onFinished does nothing, so each of the
            // other three callbacks closes it.
            ApiClient.getInstance(this).appCheck(params, new HttpCallback() {
                public void onFinished() {
                }

                public void onSuccess(String rst) {
                    int r;
                    String errmsg;
                    String ctype;
                    String uid;
                    Intent intent;
                    try {
                        if (DateUtils.isNotEmpty(rst)) {
                            JSONObject json = new JSONObject(rst);
                            if (json.has("r")) {
                                r = json.getInt("r");
                                errmsg = "";
                                if (json.has("errmsg")) {
                                    errmsg = json.getString("errmsg");
                                }
                                if (r == 0) {
                                    if (DateUtils.isNotEmpty(errmsg)) {
                                        DialogUtils.showToast(WXEntryActivity.this, errmsg);
                                    }
                                    // getString throws if ctype or uid is missing; the catch below
                                    // swallows that, so MainActivity is not started and only
                                    // finish runs. For example, {"r":0,"ctype":"login","uid":"7"}
                                    // passes r, ctype and uid, while any other ctype passes only
                                    // r.
                                    ctype = json.getString("ctype");
                                    uid = json.getString("uid");
                                    intent = new Intent(WXEntryActivity.this, MainActivity.class);
                                    intent.putExtra("r", r);
                                    if (DateUtils.isNotEmpty(errmsg)) {
                                        intent.putExtra("errmsg", errmsg);
                                    }
                                    if ("login".equals(ctype)) {
                                        intent.putExtra("ctype", ctype);
                                        intent.putExtra("uid", uid);
                                    }
                                    WXEntryActivity.this.startActivity(intent);
                                } else if (-1 == r) {
                                    if (DateUtils.isNotEmpty(errmsg)) {
                                        DialogUtils.showToast(WXEntryActivity.this, errmsg);
                                    }
                                    intent = new Intent(WXEntryActivity.this, MainActivity.class);
                                    intent.putExtra("r", r);
                                    if (DateUtils.isNotEmpty(errmsg)) {
                                        intent.putExtra("errmsg", errmsg);
                                    }
                                    WXEntryActivity.this.startActivity(intent);
                                }
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        // The finally block closes the screen whether parsing succeeded, threw, or
                        // matched no branch.
                        WXEntryActivity.this.finish();
                    }
                }

                public void onError(Throwable error, boolean isOnCallback) {
                    WXEntryActivity.this.finish();
                }

                public void onCancelled(Callback.CancelledException cancelled) {
                    WXEntryActivity.this.finish();
                }
            });
        } else {
            finish();
        }
    }
}
