/*
 * Sends the phone number typed in, together with the session's uid, to ApiClient.attend and closes
 * the screen when the server accepts it. initViews wires the back button, the title and the submit
 * button. The submit handler checks the field, shows a progress dialog and posts the request. The
 * callback reads the JSON answer: an r of 0 closes the screen and an r of -1 shows errmsg in an
 * alert. Each lifecycle override reports an analytics event after its super call.
 */
package com.yb.loc.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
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

import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 关注好友: sends a follow request for a phone number. An emergency contact is a member one
 * follows, so ContactActivity's add row opens this screen too.
 */
public class AddFriendActivity extends Activity {

    private LinearLayout btnBack;
    private TextView tvTitle;

    private EditText etPhone;
    private Button btnSubmit;

    private void initViews() {
        btnBack = (LinearLayout) findViewById(R.id.btn_left);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvTitle = (TextView) findViewById(R.id.title_name);
        tvTitle.setText(getString(R.string.title_add_friend));

        etPhone = (EditText) findViewById(R.id.edt_friend_phone);

        btnSubmit = (Button) findViewById(R.id.btn_friend_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked here; the number's format is left to the server.
                String phone = etPhone.getText().toString();
                if (DateUtils.isEmpty(phone)) {
                    DialogUtils.showToast(AddFriendActivity.this, getString(R.string.please_input_right_phone_number));
                    return;
                }

                // Each callback path dismisses this dialog: onFinished, the finally in onSuccess,
                // onError and onCancelled.
                ProgressDialogHelper.showProgress(AddFriendActivity.this);

                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", UserSession.getInstance().getUserId());
                params.put("phone", phone);
                ApiClient.getInstance(AddFriendActivity.this).attend(params, new HttpCallback() {
                    @Override
                    public void onFinished() {
                        ProgressDialogHelper.dismissProgress();
                    }

                    @Override
                    public void onSuccess(String result) {
                        try {
                            // An empty body, a missing "r", unparsable JSON or an r other than 0
                            // or -1 all leave the screen open with no message, because the catch
                            // swallows parse errors.
                            if (DateUtils.isNotEmpty(result)) {
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject.has("r")) {
                                    int r = jsonObject.getInt("r");
                                    String errmsg = "";
                                    if (jsonObject.has("errmsg"))
                                        errmsg = jsonObject.getString("errmsg");
                                    // For example, {"r":0,"errmsg":"ok"} shows "ok" and closes,
                                    // while {"r":0} closes without a toast.
                                    if (r == 0) {
                                        // MainActivity reloads its list when it resumes.
                                        if (DateUtils.isNotEmpty(errmsg))
                                            DialogUtils.showToast(AddFriendActivity.this, errmsg);
                                        finish();
                                    } else if (-1 == r) {
                                        // When errmsg is absent, the alert shows an empty string.
                                        DialogUtils.showSimpleAlertDialog(AddFriendActivity.this, errmsg);
                                    }
                                }
                            }
                        } catch (Exception e) {

                        } finally {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Umeng event id names the lifecycle step, so each override records one event.
        MobclickAgent.onEvent(this, "onCreate");
        // Must come before setContentView, or Android throws once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_add_friend);
        // Runs after setContentView because findViewById needs the inflated layout.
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
