/*
 * Receives WeChat payment results: the IWXAPI built in onCreate parses the launch intent and calls
 * onResp, which shows a toast matching the payment error code and closes, opening MainActivity
 * only after a successful payment. Requests and responses of other types are ignored.
 */
package com.yb.loc.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tzh.mob.R;
import com.yb.loc.util.DialogUtils;
import com.yb.loc.ui.MainActivity;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI wxApi;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception while parsing the launch intent is dropped, in which case onResp is never
        // called.
        this.wxApi = WXAPIFactory.createWXAPI(this, WxApiHelper.getInstance().getAppId());
        try {
            this.wxApi.handleIntent(getIntent(), this);
        } catch (Exception e) {
        }
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        this.wxApi.handleIntent(intent, this);
    }

    public void onReq(BaseReq req) {
    }

    /**
     * For payment responses, ERR_OK shows the success toast and opens MainActivity,
     * ERR_USER_CANCEL shows the cancel toast, and any other code, for example a general error,
     * shows the failure toast; each case then finishes and returns.
     */
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    DialogUtils.showToast(this, getString(R.string.pay_cancel));
                    finish();
                    return;
                case BaseResp.ErrCode.ERR_OK:
                    DialogUtils.showToast(this, getString(R.string.pay_success));
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                    return;
                default:
                    DialogUtils.showToast(this, getString(R.string.pay_fail));
                    finish();
                    return;
            }
        }
    }
}
