/*
 * Collects a reminder and posts it through ApiClient.appoint. The reminder has a name, one of the
 * session's members, a map point and arrive and leave flags. The point comes back from
 * SelectPointActivity into the lat, lng and address fields, which the submit handler then reads.
 * initViews copies the session's member list into members, so the spinner's names and members stay
 * aligned by index for the life of the screen.
 */
package com.yb.loc.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.tzh.mob.R;
import com.umeng.analytics.MobclickAgent;
import com.yb.loc.model.Member;
import com.yb.loc.session.ApiClient;
import com.yb.loc.session.AppConstants;
import com.yb.loc.session.HttpCallback;
import com.yb.loc.session.UserSession;
import com.yb.loc.stats.ProgressDialogHelper;
import com.yb.loc.util.DateUtils;
import com.yb.loc.util.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 添加提醒: a place, picked on the map, where a member's arrival or leaving is reported.
 */
public class AddRemindActivity extends Activity {

    private LinearLayout btnBack;
    private TextView tvTitle;

    private Spinner spMember;
    private EditText etName;
    private LinearLayout layoutPoint;
    private TextView tvAddress;
    private CheckBox cbArrive;
    private CheckBox cbLeave;
    private Button btnSubmit;

    /**
     * The members one can choose, in the spinner's order.
     */
    private List<Member> members = new ArrayList<Member>();

    /**
     * lat and lng are primitives that stay 0 until a point is returned, so only a non-empty
     * address marks a real pick.
     */
    private double lat;
    private double lng;
    private String address;

    private void initViews() {
        btnBack = (LinearLayout) findViewById(R.id.btn_left);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvTitle = (TextView) findViewById(R.id.title_name);
        tvTitle.setText(getString(R.string.title_add_remind));

        // Only the session's members can be chosen, so RemindActivity finds each reminder's avatar.
        members.addAll(UserSession.getInstance().getLocations());
        // Names are added in the same order as members, so spinner position i stands for
        // members.get(i).
        List<String> names = new ArrayList<String>();
        for (Member member : members) {
            names.add(member.getName());
        }
        spMember = (Spinner) findViewById(R.id.sp_remind_member);
        // When the session holds no members, the spinner is empty and nothing can be selected.
        spMember.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, names));

        etName = (EditText) findViewById(R.id.edt_remind_name);
        tvAddress = (TextView) findViewById(R.id.tv_remind_address);
        cbArrive = (CheckBox) findViewById(R.id.cb_remind_arrive);
        cbLeave = (CheckBox) findViewById(R.id.cb_remind_leave);

        layoutPoint = (LinearLayout) findViewById(R.id.layout_remind_point);
        layoutPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A point already picked is handed back, so the map opens on it.
                Intent intent = new Intent(AddRemindActivity.this, SelectPointActivity.class);
                if (DateUtils.isNotEmpty(address)) {
                    intent.putExtra("lat", lat);
                    intent.putExtra("lng", lng);
                    intent.putExtra("address", address);
                }
                // SelectPointActivity's answer is matched on the result code, as onActivityResult
                // shows.
                startActivityForResult(intent, AppConstants.requestCodeSelectPoint);
            }
        });

        btnSubmit = (Button) findViewById(R.id.btn_remind_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is checked before the point; each failure shows a toast and sends
                // nothing.
                String name = etName.getText().toString();
                if (DateUtils.isEmpty(name)) {
                    DialogUtils.showToast(AddRemindActivity.this, getString(R.string.please_input_remind_name));
                    return;
                }
                if (DateUtils.isEmpty(address)) {
                    DialogUtils.showToast(AddRemindActivity.this, getString(R.string.please_select_remind_point));
                    return;
                }

                ProgressDialogHelper.showProgress(AddRemindActivity.this);

                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", UserSession.getInstance().getUserId());
                // getSelectedItemPosition returns -1 (INVALID_POSITION) when the spinner is empty,
                // and the range check then leaves "phone" out instead of throwing
                // IndexOutOfBoundsException.
                int position = spMember.getSelectedItemPosition();
                if (position >= 0 && position < members.size()) {
                    params.put("phone", members.get(position).getPhone());
                }
                params.put("name", name);
                // The coordinates are sent as decimal strings, so a latitude of 39.9 becomes
                // "39.9".
                params.put("lat", String.valueOf(lat));
                params.put("lng", String.valueOf(lng));
                params.put("address", address);
                // With both boxes unchecked, "0" and "0" are still sent; nothing here requires at
                // least one flag.
                params.put("arrive", cbArrive.isChecked() ? "1" : "0");
                params.put("leave", cbLeave.isChecked() ? "1" : "0");
                ApiClient.getInstance(AddRemindActivity.this).appoint(params, new HttpCallback() {
                    @Override
                    public void onFinished() {
                        ProgressDialogHelper.dismissProgress();
                    }

                    @Override
                    public void onSuccess(String result) {
                        try {
                            if (DateUtils.isNotEmpty(result)) {
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject.has("r")) {
                                    int r = jsonObject.getInt("r");
                                    String errmsg = "";
                                    if (jsonObject.has("errmsg"))
                                        errmsg = jsonObject.getString("errmsg");
                                    // Unlike AddFriendActivity, an r of 0 closes the screen
                                    // without showing errmsg.
                                    if (r == 0) {
                                        // RemindActivity reloads its list when it resumes.
                                        finish();
                                    } else if (-1 == r) {
                                        // Any other r, or an unparsable body, leaves the form as
                                        // it is with no message.
                                        DialogUtils.showSimpleAlertDialog(AddRemindActivity.this, errmsg);
                                    }
                                }
                            }
                        } catch (Exception e) {

                        } finally {
                            // The dialog is also dismissed in onFinished, onError and onCancelled,
                            // so every path clears it.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SelectPointActivity answers with AppConstants.requestCodeSelectPoint as its result code.
        if (resultCode == AppConstants.requestCodeSelectPoint && data != null) {
            // Missing extras fall back to 0 for the coordinates and null for address, so the
            // submit handler still treats the point as not picked.
            lat = data.getDoubleExtra("lat", 0);
            lng = data.getDoubleExtra("lng", 0);
            address = data.getStringExtra("address");
            tvAddress.setText(address);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onEvent(this, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature above must run before this call, and initViews after it, so the
        // views it looks up exist.
        setContentView(R.layout.layout_add_remind);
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
