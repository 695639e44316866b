/*
 * Shows the customer-service contact email and "qq" value fetched from the server. initViews is
 * called once from onCreate after the layout is set. It wires the back button and the title, then
 * requests the contacts with the user id and channel, and the success callback writes both values
 * into their text views. A reply without r of 0 and a "list" object, a parse failure, an error or
 * a cancel all leave the texts as the layout set them.
 */
package com.yb.loc.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import com.yb.loc.util.DateUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.common.Callback;

public class ServiceActivity extends Activity {
	private LinearLayout btnLeft;
	private TextView titleName;
	private TextView emailText;
	private TextView qqText;

	private void initViews() {
		btnLeft = (LinearLayout) findViewById(R.id.btn_left);
		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ServiceActivity.this.finish();
			}
		});

		titleName = (TextView) findViewById(R.id.title_name);
		titleName.setText(this.getString(R.string.title_custom_service));
		
		this.emailText = (TextView) findViewById(R.id.tv_customer_email);
		this.qqText = (TextView) findViewById(R.id.tv_customer_qq);
		
		Map<String, String> params = new HashMap<>();
		params.put("uid", UserSession.getInstance().getUserId());
		// Both values are read from the session once, when the screen is created.
		params.put("channel", UserSession.getInstance().getChannel());

		ApiClient.getInstance(ServiceActivity.this).getKefu(params, new HttpCallback() {

			@Override
			public void onSuccess(String response) {
				try {
					if (DateUtils.isNotEmpty(response)) {
						JSONObject object = new JSONObject(response);
						if (object.has("r")) {
							int r = object.getInt("r");
						
							// Only r of 0 together with a "list" object fills the fields. Both
							// keys must be present, because getString throws on a missing key and
							// then neither text is set.
							if (0 == r) {
								if(object.has("list")) {
									 JSONObject listObject = object.getJSONObject("list");
									 String email = listObject.getString("email");
									 String qq = listObject.getString("qq");
									 
									 ServiceActivity.this.emailText.setText(email);
									 ServiceActivity.this.qqText.setText(qq);
								}
							}
						}
					}
				} catch (Exception e) {

				}
			}
			
			// This screen shows no progress dialog, so the finish, error and cancel callbacks have
			// nothing to do.
			@Override
			public void onFinished() {
				
			}

			@Override
			public void onError(Throwable error, boolean isOnCallback) {
				
			}
			
			@Override
			public void onCancelled(Callback.CancelledException error) {
				
			}
		});
	}
	
	private void refreshIntent() {
		getIntent();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onEvent(this, "onCreate");
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.layout_service);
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
		// Keeps the newest intent; the contacts are fetched only in onCreate, not on resume or on
		// a new intent.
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
		refreshIntent();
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
