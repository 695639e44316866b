/*
 * Runs the main screen of a location-sharing app. onCreate either sends a logged-out user to
 * LoginActivity or starts a chain: battery receiver, then a one-time privacy consent dialog, then
 * the three runtime permissions, then initViews, which wires navigation and push, takes one
 * location fix and fills the list with a self entry. On each resume it checks login, may prompt
 * for notifications, and fetches user info, which leads to the follower list. A pending friend
 * request is fetched separately. The session singleton holds the coordinates, address and member
 * list that the callbacks update and the adapter displays. A denied permission leads either to a
 * new request or, through app settings and request code 10091, back to the permission check.
 */
package com.yb.loc.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.igexin.sdk.PushManager;
import com.tzh.mob.R;
import com.umeng.analytics.MobclickAgent;
import com.yb.loc.broadcastReceiver.BatteryChangeReceiver;
import com.yb.loc.getui.GetuiIntentService;
import com.yb.loc.getui.GetuiPushService;
import com.yb.loc.model.Member;
import com.yb.loc.service.MiniService;
import com.yb.loc.session.ApiClient;
import com.yb.loc.session.HttpCallback;
import com.yb.loc.session.UserSession;
import com.yb.loc.stats.ProgressDialogHelper;
import com.yb.loc.util.AppUtils;
import com.yb.loc.util.DateUtils;
import com.yb.loc.util.DialogUtils;
import com.yb.loc.util.LocationService;
import com.yb.loc.util.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.Callback;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the battery listener so that the receiver registered in registerBatteryReceiver can
 * report changes back to this activity.
 */
public class MainActivity extends Activity implements BatteryChangeReceiver.BatteryListener {
	
	/**
	 * Holds the friend-request dialog currently shown. It is replaced on each successful
	 * accountList reply, and the old one is dismissed first.
	 */
	private Dialog requestDialog;
	private BatteryChangeReceiver batteryReceiver;
	/**
	 * Stays null until the first one-shot location callback runs, so onDestroy must check it
	 * before unregistering.
	 */
	private LocationReceiver locationReceiver;
	
	/**
	 * Filled from this package's info on Android M and above. If that lookup throws, it stays 0,
	 * and the permission check takes the PermissionChecker branch.
	 */
	private int targetSdk;  
	private AlertDialog permissionDialog;
	/**
	 * A final field set to a constant is a constant variable, which lets
	 * onRequestPermissionsResult use it as a case label. The value must match the code passed to
	 * requestPermissions.
	 */
	private final int permissionRequestCode = 10085;
	/**
	 * Set only by initViews. showPushDialog returns early while it is false, so the notification
	 * prompt cannot appear before all three permissions are granted.
	 */
	private boolean permissionsGranted = false;
	
	private FrameLayout adLayout;

	private LinearLayout addButton;
	private ImageView sosButton;
	
	private LinearLayout followLayout;
	private LinearLayout locationLayout;
	private LinearLayout personalLayout;
	
	private RecyclerView followList;
	/**
	 * Stays null until initViews runs, which is why every network and location callback checks it
	 * before calling setData.
	 */
	private FriendAdapter friendAdapter;
	
	/**
	 * Kept so that the next call to showPushDialog can dismiss this dialog before building a new
	 * one, which stops prompts from stacking on repeated resumes.
	 */
	private AlertDialog pushDialog;
	private Dialog privacyDialog;
	
	/**
	 * Runs only from onCreate, and only for a logged-in user. The battery receiver is registered
	 * before the privacy dialog, so it is active even while consent or permissions are still
	 * pending.
	 */
	private void startup() {
		// register battery receiver
		registerBatteryReceiver();
		
		// show privacy dialog
		showPrivacyDialog();
	}
	
	/**
	 * Receives a comma-terminated list of the denied permission names. If the system would still
	 * show a rationale for any of the three permissions, the user has not chosen to stop being
	 * asked, so the request is simply made again. Otherwise the system dialog would not appear, so
	 * the user is sent to app settings with code 10091.
	 */
	private void handlePermissionDenied(String permissions) {
    	boolean shouldShow01 = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean shouldShow02 = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean shouldShow03 = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE);
        if (shouldShow01
        		|| shouldShow02
        		|| shouldShow03) {
        	checkAndRequestPermissions();
        } else {
        	showPermissionDialog(permissions, 10091);
        }
    }
    
    /**
     * Trims one trailing comma, so "A,B," becomes "A,B", and fills it into the localized message.
     * An empty or null list skips the dialog and opens settings directly. A dialog that is already
     * showing is dismissed first, so only one is tracked.
     */
    private void showPermissionDialog(String permissions, final int reqCode) {
    	if (DateUtils.isNotEmpty(permissions)) {
    		if (permissions.endsWith(",")) {
    			permissions = permissions.substring(0, permissions.lastIndexOf(","));
    		}
    	
	    	if (null != permissionDialog) {
	        	if (null != permissionDialog && permissionDialog.isShowing()) {
	                try {
	                	permissionDialog.dismiss();
	                } catch (Exception e) {
	                }
	            }
	        	if (null != permissionDialog) {
	        		permissionDialog = null;
	        	}
	        }
	        
            View _v = View.inflate(MainActivity.this, R.layout.layout_custom_alert_dlg, null);
            
            ImageView _icon = (ImageView)_v.findViewById(R.id.custom_dlg_icon);
            
            TextView _title = (TextView)_v.findViewById(R.id.custom_dlg_title);
            TextView _message = (TextView)_v.findViewById(R.id.custom_dlg_message);
            TextView _positive = (TextView)_v.findViewById(R.id.custom_dlg_positive);
            
            AlertDialog.Builder _b = new AlertDialog.Builder(this);
            _b.setView(_v);
            _b.setCancelable(true);
            
            _icon.setImageResource(R.mipmap.ic_launcher);
            
            _title.setText(getString(R.string.tips_permission_title));
            
            String _content = String.format(getString(R.string.tips_open_permission), permissions);
            _message.setText( _content );
            
            _positive.setText(getString(R.string.text_confirm));
            // Dismisses the dialog before leaving. The request code is passed through to settings
            // so that onActivityResult can tell this return apart from others.
            _positive.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (null != permissionDialog) {
                        try {
                        	permissionDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                    
                    openAppSettings(reqCode);
                }
            });
            
            permissionDialog = _b.create();
            // A tap outside does not close the dialog, but Back still does because the dialog is
            // cancelable. Closing it with Back opens no settings and triggers no recheck.
            permissionDialog.setCanceledOnTouchOutside(false);
            permissionDialog.show();
    	} else {
    		openAppSettings(reqCode);
    	}
    }
	
	/**
	 * Shows a prompt only when all of these hold: the user is logged in, permissions are granted,
	 * notifications are off and the activity is still alive. It is called from initViews and on
	 * every resume, so the prompt returns on each resume while notifications stay disabled.
	 */
	private void showPushDialog() {
		if (!UserSession.getInstance().isLoggedIn()) {
			return;
		}
		
		if (!permissionsGranted) {
			return;
		}
		
		try {
			boolean _enabled = AppUtils.isNotificationEnabled(this);
			if (_enabled) {
				return;
			}
			
			// isDestroyed exists only from API 17. Earlier versions can test only isFinishing.
			// Showing a dialog on a dying activity can fail with a window token error.
			boolean _valid = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
					? !isDestroyed() && !isFinishing()
					: !isFinishing();
			if (!_valid) {
				return;
			}
		} catch (Exception ignored) {
			return;
		}
		
		try {
			if (null != pushDialog) {
	        	if (null != pushDialog && pushDialog.isShowing()) {
	                try {
	                	pushDialog.dismiss();
	                } catch (Exception ignored) {
	                }
	            }
	        	if (null != pushDialog) {
	        		pushDialog = null;
	        	}
	        }
	        
            View _v = View.inflate(MainActivity.this, R.layout.layout_custom_alert_dlg, null);
            
            ImageView _icon = (ImageView)_v.findViewById(R.id.custom_dlg_icon);
            
            TextView _title = (TextView)_v.findViewById(R.id.custom_dlg_title);
            TextView _message = (TextView)_v.findViewById(R.id.custom_dlg_message);
            TextView _positive = (TextView)_v.findViewById(R.id.custom_dlg_positive);
            
            AlertDialog.Builder _b = new AlertDialog.Builder(this);
            _b.setView(_v);
            _b.setCancelable(true);
            
            _icon.setImageResource(R.mipmap.ic_launcher);
            
            _title.setText(getString(R.string.tips_title));
            
            _message.setText( getString(R.string.tips_open_push) );
            
            _positive.setText(getString(R.string.text_confirm));
            _positive.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (null != pushDialog) {
                        try {
                        	pushDialog.dismiss();
                        } catch (Exception ignored) {
                        }
                    }
                    
                    AppUtils.openNotificationSettings(MainActivity.this);
                }
            });
            
            pushDialog = _b.create();
            pushDialog.setCanceledOnTouchOutside(false);
            pushDialog.show();
		} catch (Exception ignored) {
		}
	}
	
	/**
	 * Shows a toast, then opens this app's detail page in system settings for a result. API 9 and
	 * above use the standard details action with a package URI. API 8 and below target the legacy
	 * settings component and pass the package name as an extra. Any failure is swallowed, and
	 * nothing is launched.
	 */
	private void openAppSettings(int reqCode) {
    	try {
    		String pkgName = this.getApplicationContext().getPackageName();
            if (null == pkgName) {
                return;
            }
            
            DialogUtils.showToast(MainActivity.this, getString(R.string.please_open_permissions));
            Intent _in = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) { 
            	_in.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            	_in.setData(Uri.fromParts("package", pkgName, null));
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            	_in.setAction(Intent.ACTION_VIEW);
            	_in.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            	_in.putExtra("com.android.settings.ApplicationPkgName", pkgName);
            }
            
            // Started for a result, so returning from settings reaches onActivityResult with the
            // same code.
            MainActivity.this.startActivityForResult(_in, reqCode);
    	} catch (Exception ignored) {
    	}
    }
	
	/**
	 * Below Android M, permissions are granted at install, so the views are set up at once. From M
	 * on, all three must be granted. If any one is missing, all three are requested together.
	 */
	private void checkAndRequestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try { 
				 PackageInfo _pi = getPackageManager().getPackageInfo(this.getPackageName(), 0);
				 targetSdk = _pi.applicationInfo.targetSdkVersion;
			} catch (Exception ignored) {
			}
			
			int _location = PackageManager.PERMISSION_DENIED;
			int _storage = PackageManager.PERMISSION_DENIED;
			int _phone = PackageManager.PERMISSION_DENIED;
			
			// An app targeting M or later uses the activity's own check. A lower target uses
			// PermissionChecker, which also accounts for the app-op state that legacy apps are
			// subject to.
			if (targetSdk >= Build.VERSION_CODES.M) {
				_location = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
				_storage = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				_phone = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
			} else {
				_location = PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
				_storage = PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				_phone = PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
			}
			
			if (_location == PackageManager.PERMISSION_GRANTED 
					&& _storage == PackageManager.PERMISSION_GRANTED
					&& _phone == PackageManager.PERMISSION_GRANTED) {
				initViews();
			} else {
				String[] _permissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE };
				// The order of this array sets the result indexes: 0 is location, 1 is storage and
				// 2 is phone state. onRequestPermissionsResult relies on that order.
				this.requestPermissions(_permissions, permissionRequestCode);
			}
		} else {
        	initViews();
		}
    }
	
	/**
	 * Results arrive in the order requested. Full success sets up the views. Otherwise each denied
	 * slot adds its localized name and a comma. For example, location granted with storage and
	 * phone denied gives "storage,phone,". An empty result array gives an empty string, which
	 * leads either to a new request or straight to settings.
	 */
	@Override
	public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] results) {
        switch (reqCode) {
        case permissionRequestCode:
        	if ((null != results 
        			&& results.length > 0
        			&& results[0] == PackageManager.PERMISSION_GRANTED
        			&& results[1] == PackageManager.PERMISSION_GRANTED
        			&& results[2] == PackageManager.PERMISSION_GRANTED) ) {
        		initViews();
        	} else {
        		String _no = "";
	        	if (null != results
	        			&& results.length > 0) {
		        	if (results[0] != PackageManager.PERMISSION_GRANTED) {
			        	String _name = getString(R.string.str_location);
			        	_no += _name;
			        	_no += ",";
		        	}
		        	
		        	if (results[1] != PackageManager.PERMISSION_GRANTED) {
			        	String _name = getString(R.string.str_write_external);
			        	_no += _name;
			        	_no += ",";
		        	}
		        	
		        	if (results[2] != PackageManager.PERMISSION_GRANTED) {
			        	String _name = getString(R.string.str_read_phone_state);
			        	_no += _name;
			        	_no += ",";
		        	}
	        	}
        		
        		handlePermissionDenied( _no );
        	}
            break;
        // Other request codes are left to the superclass.
        default:
            super.onRequestPermissionsResult(reqCode, permissions, results);
            break;
        }
	}
	
	/**
	 * Sets the granted flag first, so that showPushDialog at the end can pass its guard. It then
	 * registers the push services, binds the navigation targets, starts a one-shot location fix,
	 * builds the list with the self entry, and finally offers the notification prompt.
	 */
	private void initViews() {
		// update global flag
		permissionsGranted = true;
		
		// register push service
		PushManager.getInstance().initialize(this, GetuiPushService.class);
		PushManager.getInstance().registerPushIntentService(getApplicationContext(), GetuiIntentService.class);
		
		adLayout = (FrameLayout)findViewById(R.id.yb_openad_layout);
		// The ad container is hidden unconditionally here.
		adLayout.setVisibility(View.GONE);
		
		// The follow area and the add button both open AddFriendActivity.
		followLayout = (LinearLayout)findViewById(R.id.layout_follow);
		followLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent _in = new Intent(MainActivity.this, AddFriendActivity.class);
				MainActivity.this.startActivity(_in);
			}
		});
		
		locationLayout = (LinearLayout)findViewById(R.id.layout_location);
		locationLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent _in = new Intent(MainActivity.this, LocationActivity.class);
				MainActivity.this.startActivity(_in);
			}
		});
		
		personalLayout = (LinearLayout)findViewById(R.id.layout_personal);
		personalLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent _in = new Intent(MainActivity.this, MineActivity.class);
				MainActivity.this.startActivity(_in);
			}
		});
		
		sosButton = (ImageView)findViewById(R.id.img_sos);
		sosButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent _in = new Intent(MainActivity.this, ContactActivity.class);
				MainActivity.this.startActivity(_in);
			}
		});
		
		addButton = (LinearLayout)findViewById(R.id.qb_main_button_add);
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent _in = new Intent(MainActivity.this, AddFriendActivity.class);
				MainActivity.this.startActivity(_in);
			}
		});

		// A stored coordinate of 0 is treated the same as a missing one, so both latitude and
		// longitude must be non-null and non-zero.
		if ((null != UserSession.getInstance().getLatitude()
				&& UserSession.getInstance().getLatitude().doubleValue() != 0)
				&& (null != UserSession.getInstance().getLongitude()
				&& UserSession.getInstance().getLongitude().doubleValue() != 0))
		{
			checkLocation();
		}
		
		// start once location
		LocationService.startOnceLocation(new AMapLocationListener() {
			// Runs once for the one-shot request. Only a non-null fix with error code 0 updates
			// the session, the self entry, the list and the server upload. Whether or not the fix
			// succeeded, location is then stopped, the background service is started, and the
			// broadcast receiver is registered.
			@Override
			public void onLocationChanged(AMapLocation aMapLocation) {
				if (null != aMapLocation
						&& aMapLocation.getErrorCode() == 0) {
					String _address = aMapLocation.getAddress();
			    	Double _lat = aMapLocation.getLatitude();
			    	Double _lng = aMapLocation.getLongitude();
			    	
			    	UserSession.getInstance().setAddress( _address );
			    	UserSession.getInstance().setLatitude( _lat );
			    	UserSession.getInstance().setLongitude( _lng );
			    	
			    	// Updates the current-location entry in place with the new fix, using the same
			    	// timestamp pattern as the rest of the class, then redraws the list.
			    	Member _loc = UserSession.getInstance().getCurrentLocation();
			    	if (null != _loc) {
			    		_loc.setLat(_lat);
			    		_loc.setLng(_lng);
			    		_loc.setLocationAddress(_address);
			    		_loc.setLocationTime( DateUtils.formatNow("yyyy-MM-dd HH:mm:ss") );
			    		
			    		if (null != friendAdapter) {
			    			friendAdapter.setData( UserSession.getInstance().getLocations() );
			    		}
			    	}
			    	
			    	// update location info
			    	checkLocation();
			    	
			    	// auto upload location
			    	UserSession.getInstance().uploadLocation();
				}
				
		    	// stop location
		    	LocationService.stopLocation();
		    	
		    	// Started after the first fix attempt, even a failed one, so background tracking
		    	// does not depend on this fix.
		    	AppUtils.startBackgroundService(MainActivity.this);
		    	
		    	// listen for location broadcasts from MiniService
		    	locationReceiver = new LocationReceiver();
		    	
		    	IntentFilter _if = new IntentFilter();
				// The action is MiniService's canonical class name, so the sender must broadcast
				// with exactly that action string.
				_if.addAction(MiniService.class.getCanonicalName());
				
				// The permission argument restricts delivery to senders that hold that permission.
				// With no handler given, onReceive runs on the main thread.
				MainActivity.this.registerReceiver(locationReceiver, _if, "com.yb.loc.permission.MY_LOC", null);
			}
		}, this);
		
		// Initialize RecyclerView
        friendAdapter = new FriendAdapter(this);
        
        // A vertical list. setHasFixedSize tells the RecyclerView that its own size does not
        // change when items change, which saves layout passes.
        followList = (RecyclerView)findViewById(R.id.recycleview_follow);
	    LinearLayoutManager _lm = new LinearLayoutManager(this);
	    _lm.setOrientation(LinearLayoutManager.VERTICAL);
	    
	    followList.setLayoutManager(_lm);
	    followList.setHasFixedSize(true);
	    followList.setAdapter( friendAdapter );
	    
	    // add self
	    Member _self = new Member();
	    // Type 1 with the default avatar resource id stored as a string, and a fixed display name.
	    // The self flag is set further down.
	    _self.setType( 1 );
	    _self.setAvatarResIds( String.valueOf( R.mipmap.ic_usr_0 ) );
	    _self.setName( "我自己" );
	    _self.setPhone( UserSession.getInstance().getPhone() );
	    
	    // A null battery value, or one that is 0 or below, is shown as 100. For example, a stored
	    // 0 displays as 100, while a stored 57 displays as 57.
	    if (null == UserSession.getInstance().getBattery()
	    		|| UserSession.getInstance().getBattery() <= 0) {
	    	_self.setBattery(100);
	    } else {
	    	int _battery = UserSession.getInstance().getBattery();
	    	_self.setBattery(_battery);
	    }
	    
	    // Latitude and longitude are each copied only when non-null and non-zero. Otherwise the
	    // entry keeps the Member default.
	    if (null != UserSession.getInstance().getLatitude()
	    		&& UserSession.getInstance().getLatitude() != 0) {
	    	Double _lat = UserSession.getInstance().getLatitude();
	    	_self.setLat(_lat);
	    }
	    
	    if (null != UserSession.getInstance().getLongitude()
	    		&& UserSession.getInstance().getLongitude() != 0) {
	    	Double _lng = UserSession.getInstance().getLongitude();
	    	_self.setLng(_lng);
	    }
	    
	    if (DateUtils.isNotEmpty( UserSession.getInstance().getAddress() )) {
	    	String _address = UserSession.getInstance().getAddress();
	    	_self.setLocationAddress(_address);
	    }
	    
	    // For the self entry, locationTime holds the refresh time.
	    String _now = DateUtils.formatNow("yyyy-MM-dd HH:mm:ss");
	    _self.setLocationTime( _now );
	    
	    _self.setSelf( true );
	    
	    // The self entry goes into the session list first. The adapter is then handed whatever
	    // getLocations returns, and every row is redrawn.
	    UserSession.getInstance().addLocation( _self );
	    
	    if (null != friendAdapter) {
	    	friendAdapter.setData( UserSession.getInstance().getLocations() );
		}
	    
	    // show push dialog
	    showPushDialog();
	}
	
	private void checkLocation() {
		if (null != UserSession.getInstance().getLatitude()
				&& UserSession.getInstance().getLatitude().doubleValue() != 0
				&& null != UserSession.getInstance().getLongitude()
				&& UserSession.getInstance().getLongitude().doubleValue() != 0) {
			Double _lat = UserSession.getInstance().getLatitude();
			Double _lng = UserSession.getInstance().getLongitude();
		}
	}
	
	/**
	 * Merges the server follow list into the session locations, keyed by phone. Status 1 copies
	 * the full position data. Any other status updates only the time and distance, and marks
	 * status 0, which the adapter shows as "waiting". One malformed item aborts the rest of the
	 * loop, and the progress dialog is always dismissed.
	 */
	private void loadFollowers() {
		Map<String, String> _params = new HashMap<String, String>();
		String _uid = UserSession.getInstance().getUserId();
		_params.put("uid", _uid);
		
		// The request sends only the user id. All work happens in onSuccess, and the error, cancel
		// and finish callbacks do nothing.
		ApiClient.getInstance(this).attentionList(_params, new HttpCallback() {
			@Override
			public void onSuccess(String content) {
				try {
					if (DateUtils.isNotEmpty( content )) {
						JSONObject _jobj = new JSONObject( content );
						
						// The reply is used only when r is 0 and a result array is present. Any
						// other reply leaves the session list unchanged.
						if (_jobj.has("r")
								&& _jobj.getInt("r") == 0
								&& _jobj.has("result")) {
							JSONArray _arrays = _jobj.getJSONArray("result");
							int _len = _arrays.length();
							
							// An empty result array skips both the loop and the adapter refresh,
							// so existing rows stay as they were.
							if (_len > 0) {
								for (int _pos=0; _pos<_len; _pos++) {
									JSONObject _item = _arrays.getJSONObject(_pos);
									
									String _phone = _item.getString("phone");
									// Members are matched by phone. A phone that has no match
									// creates a new entry whose display name is the phone number.
									Member _member = UserSession.getInstance().findLocationByPhone( _phone );
									
									int _status = _item.getInt("status");
									// Only status 1 stores the server id (auid). A member added or
									// kept with another status has no id set here, and tapping
									// that member shows only the waiting toast.
									if (1 == _status) {
										// update existing location
										if (null != _member) {
											_member.setStatus((short)1);
											
											int _auid = _item.getInt("auid");
											_member.setId(_auid);
											
											int _battery = _item.getInt("battery");
											_member.setBattery(_battery);
											
											double _lat = _item.getDouble("lat");
											_member.setLat(_lat);
											
											double _lng = _item.getDouble("lng");
											_member.setLng(_lng);
											
											String _addr = _item.getString("locaddr");
											_member.setLocationAddress( _addr );
											
											String _loctime = _item.getString("loctime");
											_member.setLocationTime( _loctime );
											
											String _dist = _item.getString("distance");
											_member.setDistance(_dist);
										} else {
											// add new friend
											Member _loc = new Member();
											_loc.setPhone( _phone );
											_loc.setName( _phone );
											
											// load random icon
											_loc.pickRandomIcon();
											_loc.setStatus((short)1);
											
											int _auid = _item.getInt("auid");
											_loc.setId(_auid);
											
											int _battery = _item.getInt("battery");
											_loc.setBattery(_battery);
											
											double _lat = _item.getDouble("lat");
											_loc.setLat(_lat);
											
											double _lng = _item.getDouble("lng");
											_loc.setLng(_lng);
											
											String _addr = _item.getString("locaddr");
											_loc.setLocationAddress( _addr );
											
											String _loctime = _item.getString("loctime");
											_loc.setLocationTime( _loctime );
											
											String _dist = _item.getString("distance");
											_loc.setDistance(_dist);
											
											UserSession.getInstance().addLocation( _loc );
										}
									} else {
										// update existing location
										if (null != _member) {
											_member.setStatus((short)0);
											
											String _loctime = _item.getString("loctime");
											_member.setLocationTime( _loctime );
											
											String _dist = _item.getString("distance");
											_member.setDistance(_dist);
										} else {
											// add new friend
											Member _loc = new Member();
											_loc.setPhone( _phone );
											_loc.setName( _phone );
											
											// load random icon
											_loc.pickRandomIcon();
											_loc.setStatus((short)0);
											
											String _loctime = _item.getString("loctime");
											_loc.setLocationTime( _loctime );
											
											String _dist = _item.getString("distance");
											_loc.setDistance(_dist);
											
											UserSession.getInstance().addLocation( _loc );
										}
									}
								}
								
								// update data set
								if (null != friendAdapter) {
			    			    	friendAdapter.setData( UserSession.getInstance().getLocations() );
			    				}
							}
						}
					}
				} catch (Exception e) {
				} finally {
					// Runs even when parsing throws partway through, so the progress dialog is
					// closed in every onSuccess path.
					ProgressDialogHelper.dismissProgress();
				}
			}

			@Override
			public void onError(Throwable error, boolean isOnCallback) {
			}

			@Override
			public void onCancelled(Callback.CancelledException error) {
			}

			@Override
			public void onFinished() {
			}
		});
	}
	
	/**
	 * Asks the server for a pending request. On r equal to 0, it shows a full-screen dialog with
	 * the request text. Accept dismisses the dialog and sends accountAttend with status "1".
	 * Cancel only dismisses and sends nothing, so the same request can come back on the next
	 * resume, since loadUserInfo calls this each time.
	 */
	private void showFriendRequest() {
		Map<String, String> _params = new HashMap<String, String>();
		String _uid = UserSession.getInstance().getUserId();
		_params.put("uid", _uid);
		
		ApiClient.getInstance(this).accountList(_params, new HttpCallback() {
			@Override
			public void onSuccess(String content) {
				try {
					if (DateUtils.isNotEmpty( content )) {
						JSONObject _jobj = new JSONObject( content );
						
						if (_jobj.has("r")
								&& _jobj.getInt("r") == 0) {
							// getInt and getString throw if a key is missing, and the outer catch
							// then shows no dialog. Both values are final so that the accept
							// listener can capture them.
							final int _accid = _jobj.getInt("accid");
							final String _accinfo = _jobj.getString("accinfo");
							
				          	if (null != requestDialog) {
					        	if (null != requestDialog && requestDialog.isShowing()) {
					                try {
					                	requestDialog.dismiss();
					                } catch (Exception ignored) {
					                }
					            }
					        	if (null != requestDialog) {
					        		requestDialog = null;
					        	}
					        }
				          	
							// Inflated without a parent, so the root layout params in the XML are
							// ignored. The window attributes set below control the size instead.
							View _v = LayoutInflater.from(MainActivity.this).inflate(R.layout.layout_add_fnd_pop, null);
							requestDialog = new Dialog(MainActivity.this);
							
							TextView _tv = (TextView)_v.findViewById(R.id.qb_add_friend_pop_info);
							_tv.setText( _accinfo );
							
							Button _btnCancel = (Button)_v.findViewById(R.id.qb_add_friend_pop_button_cancel);
							_btnCancel.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									if (null != requestDialog) {
										try {
											requestDialog.dismiss();
										} catch (Exception ignored) {
										}
									}
								}
							});
							
							Button _btnAccept = (Button)_v.findViewById(R.id.qb_add_friend_pop_button_accept);
							_btnAccept.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									if (null != requestDialog) {
										try {
											requestDialog.dismiss();
										} catch (Exception ignored) {
										}
									}
									
									//accountAttend
									Map<String, String> _params = new HashMap<String, String>();
									String _uid = UserSession.getInstance().getUserId();
									_params.put("uid", _uid);
									// The request id is sent as a decimal string, and status "1"
									// marks the request as accepted.
									_params.put("accid", String.valueOf(_accid) );
									_params.put("status", "1");
									
									ApiClient.getInstance(MainActivity.this).accountAttend(_params, new HttpCallback() {
										@Override
										public void onSuccess(String content) {
											try {
												if (DateUtils.isNotEmpty( content )) {
													JSONObject _jobj = new JSONObject( content );
													
													if (_jobj.has("r")) {
														int _r = _jobj.getInt("r");
														
														String _errmsg = "";
														if (_jobj.has("errmsg")) {
															_errmsg = _jobj.getString("errmsg");
														}
														
														// A toast appears only when r is 0 and errmsg is
														// non-empty. Any other reply is silent.
														if (_r == 0 && DateUtils.isNotEmpty( _errmsg )) {
															DialogUtils.showToast(MainActivity.this, _errmsg);
														}
													}
												}
											} catch (Exception e) {
											}
										}

										@Override
										public void onError(Throwable error, boolean isOnCallback) {
										}

										@Override
										public void onCancelled(Callback.CancelledException error) {
										}

										@Override
										public void onFinished() {
										}
									});
								}
							});
							
							// The content view is set before the window is adjusted, so the window
							// exists when getWindow is called.
							requestDialog.setContentView(_v);
							
							// 设置弹窗位置和长宽
							Window _win = requestDialog.getWindow();
							if (_win != null) {
								// The transparent background lets the layout's own drawing show
								// through. MATCH_PARENT on both axes makes the dialog cover the
								// screen.
								_win.setBackgroundDrawableResource(android.R.color.transparent);
								
								LayoutParams _lp = _win.getAttributes();
								_lp.width = LayoutParams.MATCH_PARENT;
								_lp.height = LayoutParams.MATCH_PARENT;
								_win.setAttributes(_lp);
								
								_win.setGravity(Gravity.CENTER);
							}
							
							requestDialog.setCancelable(true);
							// Back closes the dialog, but a tap outside does not.
							requestDialog.setCanceledOnTouchOutside(false);
							
							requestDialog.show();
						}
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onError(Throwable error, boolean isOnCallback) {
			}

			@Override
			public void onCancelled(Callback.CancelledException error) {
			}

			@Override
			public void onFinished() {
			}
		});
	}
	
	/**
	 * Stores pay_type, then, for a vip value of 0 or 1, stores the vip level and loads followers.
	 * Any other vip value skips both. The friend-request query below starts at once and does not
	 * wait for this reply.
	 */
	private void loadUserInfo() {
		final Intent _in = getIntent();
		
		Map<String, String> _params = new HashMap<String, String>();
		String _uid = UserSession.getInstance().getUserId();
		_params.put("uid", _uid);
		
		ApiClient.getInstance(this).mine(_params, new HttpCallback() {
			@Override
			public void onSuccess(String content) {
				try {
					if (DateUtils.isNotEmpty(content)) {
						JSONObject _jobj = new JSONObject(content);
						
						if (_jobj.has("r")
								&& _jobj.getInt("r") == 0) {
							String _pay_type = _jobj.getString("pay_type");
							UserSession.getInstance().setPayType(_pay_type);
							
							int _vip = _jobj.getInt("vip");
							if (1 == _vip) {
								UserSession.getInstance().setVipLevel(_vip);
								
								loadFollowers();
							} else if (_vip == 0) {
								UserSession.getInstance().setVipLevel(_vip);
								
								loadFollowers();
							}
						}
					}
				} catch (Exception e) {
				} finally {
					// The progress dialog is closed whether or not parsing succeeds.
					ProgressDialogHelper.dismissProgress();
				}
			}

			@Override
			public void onError(Throwable error, boolean isOnCallback) {
			}

			@Override
			public void onCancelled(Callback.CancelledException error) {
			}

			@Override
			public void onFinished() {
			}
		});
		
		showFriendRequest();
	}
	
	/**
	 * Shows the consent dialog until the "agree_privacy" flag is stored. Once it is stored, the
	 * dialog is skipped and the permission check runs directly. Only the confirm button stores the
	 * flag and moves on to permissions.
	 */
	private void showPrivacyDialog() {
		// check agreement
		boolean _agree = Prefs.getBoolean(MainActivity.this, "agree_privacy");
		if (!_agree) {
			// 清除老弹窗
          	if (null != privacyDialog) {
	        	if (null != privacyDialog && privacyDialog.isShowing()) {
	                try {
	                	privacyDialog.dismiss();
	                } catch (Exception ignored) {
	                }
	            }
	        	if (null != privacyDialog) {
	        		privacyDialog = null;
	        	}
	        }
          	
          	// show user agreement & privacy policy
			View _v = LayoutInflater.from(MainActivity.this).inflate(R.layout.layout_add_fnd_tips, null);
			privacyDialog = new Dialog(MainActivity.this);
			
			TextView _tip = (TextView)_v.findViewById(R.id.tv_add_friend_tips_content);
			// A scrolling movement method lets a long policy text scroll inside its TextView
			// without a separate ScrollView.
			_tip.setMovementMethod(ScrollingMovementMethod.getInstance());
			
			TextView _agreement = (TextView)_v.findViewById(R.id.tv_add_friend_user_agreement);
			_agreement.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 跳转到h5页面，展示用户协议
					Intent _in = new Intent(MainActivity.this, WebActivity.class);
					// WebActivity receives a title and a URL. The URL comes from the API client's
					// field for this page.
					_in.putExtra("title", MainActivity.this.getString(R.string.text_user_agreement) );
					String _url = ApiClient.getInstance(MainActivity.this).userProtocolUrl;
					_in.putExtra("url", _url );
					MainActivity.this.startActivity(_in);
				}
			});
			
			TextView _privacy = (TextView)_v.findViewById(R.id.tv_add_friend_privacy);
			_privacy.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 跳转到h5页面，展示隐私政策
					Intent _in = new Intent(MainActivity.this, WebActivity.class);
					_in.putExtra("title", MainActivity.this.getString(R.string.text_privacy_policy) );
					String _url = ApiClient.getInstance(MainActivity.this).privacyUrl;
					_in.putExtra("url", _url );
					MainActivity.this.startActivity(_in);
				}
			});
			
			TextView _cancel = (TextView)_v.findViewById(R.id.tv_add_friend_button_cancel);
			// The cancel label is set in code, which overrides whatever text the layout has.
			_cancel.setText("退出应用");
			// Only moves the task to the background. The flag stays unset and permissions are not
			// requested, so consent is asked again the next time onCreate runs.
			_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// JUST MOVE TO BACK
					moveTaskToBack(true);
				}
			});
			
			// dialog confirm
			TextView _confirm = (TextView)_v.findViewById(R.id.tv_add_friend_button_confirm);
			_confirm.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag is stored before the dialog is dismissed and permissions are
					// checked, so a later launch skips the dialog even if the permission step is
					// interrupted.
					Prefs.putBoolean(MainActivity.this, "agree_privacy", true);
					
					if (null != privacyDialog) {
						try {
							privacyDialog.dismiss();
						} catch (Exception ignored) {
						}
					}
					
					// handle permission
					checkAndRequestPermissions();
				}
			});
			
			// show dialog
			privacyDialog.setContentView(_v);
			
			Window _win = privacyDialog.getWindow();
			if (_win != null) {
				_win.setBackgroundDrawableResource(android.R.color.transparent);
				
				LayoutParams _lp = _win.getAttributes();
				_lp.width = LayoutParams.MATCH_PARENT;
				_lp.height = LayoutParams.MATCH_PARENT;
				_win.setAttributes(_lp);
				
				_win.setGravity(Gravity.CENTER);
			}
			
			// Cancelable, so Back closes the dialog without storing consent or requesting
			// permissions. A tap outside does nothing.
			privacyDialog.setCancelable(true);
			privacyDialog.setCanceledOnTouchOutside(false);
			
			privacyDialog.show();
		} else {
			// handle permission
			checkAndRequestPermissions();
		}
	}
	
	/**
	 * Battery-changed broadcasts can only be received by a receiver registered at runtime, so this
	 * is done in code. The receiver reports through the listener set here, and onDestroy
	 * unregisters it.
	 */
	private void registerBatteryReceiver() {
		IntentFilter _if = new IntentFilter();
		_if.addAction(Intent.ACTION_BATTERY_CHANGED);
		batteryReceiver = new BatteryChangeReceiver();
		batteryReceiver.setListener(this);
		this.registerReceiver(batteryReceiver, _if);
	}
	
	@Override
	public void onBatteryChanged(int arg0) {
	}
	
	/**
	 * Only code 10091, the return from app settings after a denial, triggers a recheck. The result
	 * code is ignored because the settings screen does not report one that matters here.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		if (10091 == reqCode) {
			checkAndRequestPermissions();
		}
		super.onActivityResult(reqCode, resultCode, data);
	}
	
	/**
	 * requestWindowFeature must come before setContentView, or the platform throws. A logged-out
	 * user is sent to LoginActivity, and startup is skipped for this instance.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onEvent(this, "onCreate");
		
		// turn off title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// set content view
		setContentView(R.layout.layout_main);
		
		// check login status
		if (UserSession.getInstance().isLoggedIn()) {
			startup();
		} else {
			Intent _in = new Intent(MainActivity.this, LoginActivity.class);
			MainActivity.this.startActivity(_in);
		}
	}
	
	/**
	 * Each receiver is unregistered only if it was created, because unregistering one that was
	 * never registered throws. The location client is then torn down.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MobclickAgent.onEvent(this, "onDestroy");
		
		// unregister
		if (null != locationReceiver) {
			this.unregisterReceiver(locationReceiver);
		}
		if (null != batteryReceiver) {
			this.unregisterReceiver(batteryReceiver);
		}
		LocationService.destroyLocation();
	}
	
	/**
	 * Back first moves the task to the background. The key event is still passed to the superclass
	 * afterwards.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK  == keyCode) {
			// JUST MOVE TO BACK
			moveTaskToBack(true);
        }
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Replaces the stored intent, so later calls to getIntent see the newest launch intent rather
	 * than the first one.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		setIntent(intent);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onEvent(this, "onPause");
	}
	
	/**
	 * Runs on every resume, even before consent or permissions are done. In that case
	 * friendAdapter is still null, so follower data is merged into the session but not drawn until
	 * initViews creates the adapter.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onEvent(this, "onResume");
		
		// login check
		UserSession.getInstance().requireLogin( MainActivity.this );
		
		showPushDialog();
		
		// LOAD data
		loadUserInfo();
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
	
	/**
	 * Receives the MiniService broadcasts registered in the one-shot location callback. It runs on
	 * the main thread, so it can touch the adapter directly.
	 */
	public class LocationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (null != intent) {
				Double _lat = intent.getDoubleExtra("lat", 0);
				Double _lng = intent.getDoubleExtra("lng", 0);
				String _address = intent.getStringExtra("address");
				
				String _location = "[接收定位] 您当前的地理位置信息[ 纬度: " + _lat + " 经度: " + _lng + " 地址: " + _address + " ]";
			}
			
	    	// On every broadcast, the current-location entry's time is set to now and the list is
	    	// redrawn.
	    	Member _loc = UserSession.getInstance().getCurrentLocation();
	    	if (null != _loc) {
	    		_loc.setLocationTime( DateUtils.formatNow("yyyy-MM-dd HH:mm:ss") );
	    		
	    		if (null != friendAdapter) {
	    			friendAdapter.setData( UserSession.getInstance().getLocations() );
	    		}
	    	}
	    	
			checkLocation();
		}
	}
	
	/**
	 * A raw adapter type. onBindViewHolder casts to FriendViewHolder, which works because
	 * onCreateViewHolder creates only that holder type. The list starts empty, so the count is 0
	 * until setData is called.
	 */
	public class FriendAdapter extends RecyclerView.Adapter {
		private Context context;
        private List<Member> items = new ArrayList<Member>();
        
        public FriendAdapter(Context context) {
            this.context = context;
        }
        
        @Override
        public int getItemCount() {
            return items.size();
        }
        
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }
        
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((FriendViewHolder)holder, position);
        }
        
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void bindItem(FriendViewHolder viewHolder, int position) {
            final Member member = items.get(position);
        	// load avatar
        	if (member.isSelf()) {
        		// The self entry always uses the default avatar, while other members use their own
        		// avatar resource.
        		viewHolder.avatarView.setImageResource(R.mipmap.ic_usr_0);
        	} else {
        		viewHolder.avatarView.setImageResource( member.getAvatarRes() );
        	}
        	
        	// load name
        	viewHolder.nameView.setText( member.getName() );
        	
        	// load location time
        	viewHolder.timeView.setText( member.getLocationTime() );
        	
        	// load location address
        	if (1 == member.getStatus() || member.isSelf()) {
        		viewHolder.addressView.setText( member.getLocationAddress() );
                viewHolder.addressView.setTextColor( getResources().getColor( R.color.color_address_normal ) );
        	} else {
        		viewHolder.addressView.setText( getResources().getString(R.string.text_follow_wait) );
                viewHolder.addressView.setTextColor( getResources().getColor( R.color.color_address_unknown ) );
        	}
        	             
        	// show location
        	viewHolder.itemLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (member.isSelf()) {
						Intent _in = new Intent(MainActivity.this, LocationActivity.class);
						MainActivity.this.startActivity(_in);
					} else {
						if (1 == member.getStatus()) {
							Intent _in = new Intent(MainActivity.this, LocationActivity.class);
	            			_in.putExtra("auid", member.getId());
	            			MainActivity.this.startActivity(_in);
						} else {
				    		DialogUtils.showToast(MainActivity.this, getResources().getString(R.string.text_follow_wait));
						}
					}
				}
			});
        }
        
        /**
         * Replaces the list reference and notifies a full change, so every visible row is rebound
         * rather than only the changed ones.
         */
        public void setData(List<Member> data) {
            items = data;
            refresh();
        }
        
        /**
         * Inflates with the parent and attachToRoot set to false, so the item's XML layout params
         * apply without adding the view twice.
         */
        public FriendViewHolder inflateViewHolder(ViewGroup viewGroup, int type) {
            LayoutInflater _inflater = LayoutInflater.from(this.context);
            View _v = _inflater.inflate(R.layout.layout_item_fuinfo, viewGroup, false);
            return new FriendViewHolder(_v);
        }
        
        public void refresh() {
            this.notifyDataSetChanged();
        }
        
        /**
         * Looks up each row's views by id once, so that binding does not repeat findViewById for
         * every item.
         */
        public class FriendViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout itemLayout;
        	private ImageView avatarView;
            private TextView nameView;
            private TextView timeView;
            private TextView addressView;
            
            public FriendViewHolder(View view) {
            	super(view);
                this.itemLayout = (LinearLayout)view.findViewById(R.id.ll_follow);
            	this.avatarView = (ImageView)view.findViewById(R.id.img_avatar_follow);
                this.nameView = (TextView)view.findViewById(R.id.tv_user_name_follow);
                this.timeView = (TextView)view.findViewById(R.id.tv_time_follow);
                this.addressView = (TextView)view.findViewById(R.id.tv_address_follow);
            }
        }
    }
}
