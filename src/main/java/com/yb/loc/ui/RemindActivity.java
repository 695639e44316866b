/*
 * Shows the signed-in user's saved location reminders as a vertical list and links to the screen
 * that adds a new one. onCreate inflates the layout and wires the views and adapter through
 * initViews. Every onResume then calls loadReminders, which posts the user id to the server,
 * parses each returned entry into a LocationRecord and hands the whole list to RemindAdapter. The
 * adapter keeps that list and renders each record with the avatar of the member found by phone
 * number, the record name with arrive or leave markers, and the address. After a reply with r of 0
 * or -1, exactly one of recyclerView and emptyLayout is visible.
 */
package com.yb.loc.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tzh.mob.R;
import com.umeng.analytics.MobclickAgent;
import com.yb.loc.model.LocationRecord;
import com.yb.loc.model.Member;
import com.yb.loc.session.ApiClient;
import com.yb.loc.session.HttpCallback;
import com.yb.loc.session.UserSession;
import com.yb.loc.stats.ProgressDialogHelper;
import com.yb.loc.util.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;

@SuppressLint("UseSparseArrays")
public class RemindActivity extends Activity {
	private LinearLayout btnLeft;
	private TextView titleName;
	private RecyclerView recyclerView;
	private RemindAdapter adapter;
	
	/**
	 * Shown instead of recyclerView when there are no reminders to list; loadReminders switches
	 * between the two views.
	 */
	private LinearLayout emptyLayout;
	private LinearLayout addLayout;

	private void initViews() {
		btnLeft = (LinearLayout) findViewById(R.id.btn_left);
		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RemindActivity.this.finish();
			}
		});

		titleName = (TextView) findViewById(R.id.title_name);
		titleName.setText(this.getString(R.string.title_appoint));
		
		recyclerView = (RecyclerView) findViewById(R.id.recycleview_remind);
		
		emptyLayout = (LinearLayout) findViewById(R.id.layout_empty);
		addLayout = (LinearLayout) findViewById(R.id.layout_add_action);
		addLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// Started without asking for a result, because onResume reloads the list
						// when this screen returns to the front, so a reminder added there appears
						// after that reload.
						Intent mIntent = new Intent(RemindActivity.this, AddRemindActivity.class);
						RemindActivity.this.startActivity(mIntent);
					}
				});
		
		adapter = new RemindAdapter(this);
		
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(mLayoutManager);
		// Tells RecyclerView that adapter changes never change its own size, so it can skip
		// re-measuring itself when the list is replaced.
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(adapter);
	}
	
	private void loadReminders() {
		getIntent();
		// The progress dialog is shown before the request, and onFinished dismisses it once the
		// request has ended.
		ProgressDialogHelper.showProgress(RemindActivity.this);
		// The server is asked for this user's reminders under the key "uid".
		String userId = UserSession.getInstance().getUserId();
		Map<String, String> params = new HashMap<>();
		params.put("uid", userId);
		ApiClient.getInstance(this).appointList(params, new HttpCallback() {

			@Override
			public void onSuccess(String response) {
				try {
					// A response that DateUtils.isNotEmpty rejects skips all parsing and leaves
					// both views as they were.
					if (DateUtils.isNotEmpty(response)) {
						JSONObject object = new JSONObject(response);
						if (object.has("r")) {
							int r = object.getInt("r");
							if (object.has("errmsg")) {
								object.getString("errmsg");
							}
							
							// With r of 0 the list is first assumed empty, and it switches to the
							// recycler only when "result" holds at least one entry. An r of -1
							// forces the empty view, and any other r changes nothing.
							if(0 == r) {
								recyclerView.setVisibility(View.GONE);
								emptyLayout.setVisibility(View.VISIBLE);
								
								if(object.has("result")) {
									JSONArray array = object.getJSONArray("result");
									int size = array.length();
									if(size > 0) {
										recyclerView.setVisibility(View.VISIBLE);
										emptyLayout.setVisibility(View.GONE);
										List<LocationRecord> items = new ArrayList<>();
										// Every field is read with the strict JSON getters, so a
										// missing or mistyped key throws into the catch below, and
										// setItems is not reached for this reply.
										for(int i=0; i<size; i++) {
											JSONObject itemJson = array.getJSONObject(i);
											LocationRecord item = new LocationRecord();
											item.setId(itemJson.getInt("id"));
											item.setPhone(itemJson.getString("phone"));
											item.setName(itemJson.getString("name"));
											item.setLat(itemJson.getDouble("lat"));
											item.setLng(itemJson.getDouble("lng"));
											item.setAddress(itemJson.getString("locaddr"));

											// arrive and leave are stored as ints; bindItem later
											// asks isArrive and isLeave on the record to decide
											// the name suffixes.
											item.setArrive(itemJson.getInt("arrive"));
											item.setLeave(itemJson.getInt("leave"));
											items.add(item);
										}
										// The adapter keeps this list object itself and redraws
										// every row.
										adapter.setItems(items);
									}
								}
							}
							else if(-1 == r) {
								recyclerView.setVisibility(View.GONE);
								emptyLayout.setVisibility(View.VISIBLE);
							}
						}
					}
				} catch (Exception e) {

				} finally {
					ProgressDialogHelper.dismissProgress();
				}
			}
			
			@Override
			public void onFinished() {
				ProgressDialogHelper.dismissProgress();
			}

			@Override
			public void onError(Throwable error, boolean isOnCallback) {
				ProgressDialogHelper.dismissProgress();
			}
			
			@Override
			public void onCancelled(Callback.CancelledException error) {
				ProgressDialogHelper.dismissProgress();
			}
		});
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each lifecycle step sends an analytics event named after that step.
		MobclickAgent.onEvent(this, "onCreate");
		// Must run before setContentView, because the platform refuses window features requested
		// after content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.layout_remind);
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
		// Replaces the stored intent so later getIntent calls return the newest one instead of the
		// one that first started the activity.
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
		
		// Runs on every return to the foreground, including the first start, so the list is
		// fetched again after AddRemindActivity closes.
		loadReminders();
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
	
	/** Adapter */
	@SuppressLint("UseSparseArrays")
	public class RemindAdapter extends RecyclerView.Adapter<RemindAdapter.ReminderViewHolder> {
		/**
		 * Starts empty so getItemCount is 0 before the first reply; setItems later swaps in the
		 * caller's list object.
		 */
		private List<LocationRecord> items;
		private Context context;

		public RemindAdapter(Context context) {
			this.items = new ArrayList<LocationRecord>();
			this.context = context;
		}

		@Override
		public int getItemCount() {
			return this.items.size();
		}

		public ReminderViewHolder createItemHolder(ViewGroup parent, int i) {
			View view = LayoutInflater.from(context).inflate(R.layout.layout_item_loc_appoint_fnd, parent, false);
			return new ReminderViewHolder(view);
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public void onBindViewHolder(ReminderViewHolder holder, final int position) {
			bindItem(holder, position);
		}

		@Override
		public ReminderViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			return createItemHolder(viewGroup, i);
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public void bindItem(ReminderViewHolder holder, int position) {
			LocationRecord item = items.get(position);
			String phone = item.getPhone();
			// The member is looked up by the record's phone to get that member's avatar resource,
			// while the phone number itself is shown as the user name.
			Member user = UserSession.getInstance().findLocationByPhone(phone);
			holder.avatarImage.setImageResource(user.getAvatarRes());
			holder.userNameText.setText(phone);
			String name = item.getName();
			// The suffixes stack in order. A record named Home with both flags set shows as
			// Home-<arrive text>-<leave text>, taken from the two string resources.
			if(item.isArrive()) {
				name = name + "-" + getResources().getString(R.string.text_arrive);
			}
			if(item.isLeave()) {
				name = name + "-" + getResources().getString(R.string.text_leave);
			}
			holder.nameText.setText(name);
			// The address is shown after a fixed label prefix.
			holder.addressText.setText("位置: " + item.getAddress());
		}

		public void setItems(List<LocationRecord> items){  
			this.items = items;
			refresh();
		}

		public void refresh() {
            notifyDataSetChanged();
        }

		/**
		 * Holds the four row views, found once for each inflated row layout, so binding does not
		 * search the view tree again.
		 */
		public class ReminderViewHolder extends RecyclerView.ViewHolder {
			ImageView avatarImage;
			TextView userNameText;
			TextView nameText;
			TextView addressText;
			
			public ReminderViewHolder(View view) {
				super(view);
				avatarImage = (ImageView) view.findViewById(R.id.img_avatar_appoint);
				userNameText = (TextView) view.findViewById(R.id.tv_username_appoint);
				nameText = (TextView) view.findViewById(R.id.tv_name_appoint);
				addressText = (TextView) view.findViewById(R.id.tv_show_address_appoint);
			}
		}
	}
}
