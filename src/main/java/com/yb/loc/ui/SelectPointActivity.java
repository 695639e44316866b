/*
 * Lets the user pick a point on a satellite map and returns its coordinates and address text to
 * the caller. initMap starts from the lat, lng and address extras of the intent, or otherwise from
 * the session's last position, and places a marker there. Each camera move re-centres the map and
 * redraws the single marker. When a move ends, the centre is stored in latitude and longitude, a
 * reverse geocode is started for it, and addressReady stays cleared until a reply for that exact
 * point arrives. The submit button returns the point only while addressReady is set, and the map
 * view receives the activity's lifecycle calls.
 */
package com.yb.loc.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.tzh.mob.R;
import com.umeng.analytics.MobclickAgent;
import com.yb.loc.session.AppConstants;
import com.yb.loc.session.UserSession;
import com.yb.loc.util.DialogUtils;

import java.util.Locale;

public class SelectPointActivity extends Activity {

	private ImageView backButton;
	
	private AMap aMap;
	private TextureMapView mapView;
	private Marker marker;
	private TextView addressText;
	private TextView mapTypeButton;
	private TextView submitButton;
	
	/**
	 * Centre of the last finished camera move, or else the starting point. These are the values
	 * submit returns and the values a geocode reply must match.
	 */
	private double latitude;
	private double longitude;
	private String address;
	/**
	 * True only while address belongs to the current latitude and longitude; submit refuses to
	 * finish while it is false.
	 */
	private boolean addressReady = false;
	/**
	 * Last zoom reported by the camera, reused whenever the code re-centres so the user's zoom
	 * level is kept; it is 15 until the camera first reports.
	 */
	private float zoom = 15;
	
	private void initBackButton() {
		backButton = (ImageView) findViewById(R.id.img_back_appoint);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				SelectPointActivity.this.finish();			
			}
			
		});
	}
	
	private void initMap(Bundle savedInstanceState) {
		this.addressText = (TextView) findViewById(R.id.tv_address_appoint);
		mapView = (TextureMapView) findViewById(R.id.loc_map_appoint);
		// The map view receives the saved state here, before getMap is called on it.
		mapView.onCreate(savedInstanceState);

		aMap = mapView.getMap();
		aMap.setMapType(AMap.MAP_TYPE_SATELLITE);

		aMap.setMyLocationEnabled(true);

		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationType(2);
		myLocationStyle.interval(3000 * 1000);
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				LatLng centerPos = cameraPosition.target;
				zoom = cameraPosition.zoom;
				// A centre with a zero latitude or longitude is skipped, so no re-centring or
				// marker happens for it.
				if (centerPos != null && centerPos.latitude != 0 && centerPos.longitude != 0) {
					aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(centerPos, zoom, 0, 0)));
					// Removing the previous marker before adding the new one leaves exactly one
					// marker, always at the latest centre.
					if (marker != null) {
						marker.remove();
					}
					marker = aMap.addMarker(new MarkerOptions().position(centerPos).icon(
							BitmapDescriptorFactory.fromResource(R.drawable.ic_ml_mk)));
				}
			}

			@Override
			public void onCameraChangeFinish(CameraPosition cameraPosition) {
				// Cleared first, so a submit pressed during the lookup is refused until the
				// matching reply arrives.
				addressReady = false;
				LatLng centerPos = cameraPosition.target;
				zoom = cameraPosition.zoom;
				
				latitude = centerPos.latitude;
				longitude = centerPos.longitude;
				
				// A new GeocodeSearch is made for each finished camera move. Several lookups can
				// be in flight, and only the one for the current centre sets the address.
				GeocodeSearch mGeocodeSearch = new GeocodeSearch(SelectPointActivity.this);
				mGeocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
					// 逆地址编码回调
					@Override
					public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
						// The query point is compared exactly with the current fields, so a reply
						// for an earlier centre is dropped once the camera has moved on. For
						// example, a reply for latitude 30.1 that arrives after the centre became
						// 30.2 changes nothing.
						if (rCode == 1000 && result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress().getFormatAddress() != null
								&& result.getRegeocodeQuery().getPoint().getLatitude() == latitude && result.getRegeocodeQuery().getPoint().getLongitude() == longitude) {
							address = result.getRegeocodeAddress().getFormatAddress();

							addressReady = true;
							LatLng centerPos = null;
							if(latitude != 0 && longitude != 0) {
								centerPos = new LatLng(latitude, longitude);
								aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(centerPos, zoom, 0, 0)));
							
								if (marker != null) {
									marker.remove();
								}
								marker = aMap.addMarker(new MarkerOptions().position(centerPos).icon(
										BitmapDescriptorFactory.fromResource(R.drawable.ic_ml_mk)));
							}
							addressText.setText(address);
							
						} 
					}

					@Override
					public void onGeocodeSearched(GeocodeResult result, int rCode) {
						
					}

				});    
				// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
				RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(centerPos.latitude, centerPos.longitude), 200, GeocodeSearch.AMAP);
				mGeocodeSearch.getFromLocationAsyn(query);
			}
		});
		
		Intent intent = getIntent();
		// All three extras are needed to start from the caller's point; if any one is missing, the
		// session position is tried instead.
		if(null != intent && intent.hasExtra("lat") && intent.hasExtra("lng") && intent.hasExtra("address")) {
			double lat = intent.getDoubleExtra("lat", 0.0);
			double lng = intent.getDoubleExtra("lng", 0.0);
			String address = intent.getStringExtra("address");
			
			this.latitude = lat;
			this.longitude = lng;
			this.address = address;
			this.addressReady = true;
						
			LatLng centerPos = null;
			// With a zero coordinate the given address still counts as ready, but no camera move
			// or marker is made.
			if(lat != 0 && lng != 0) {
				centerPos = new LatLng(lat, lng);
				aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(centerPos, zoom, 0, 0)));
			
				if (marker != null) {
					marker.remove();
				}
				marker = aMap.addMarker(new MarkerOptions().position(centerPos).icon(
						BitmapDescriptorFactory.fromResource(R.drawable.ic_ml_mk)));
			}
			addressText.setText(address);
			
		}
		else {
			// The session position is used only when both values are present and non-zero.
			// Otherwise nothing is set, and addressReady stays false until the first matching
			// geocode reply.
			if(UserSession.getInstance().getLatitude() != null && UserSession.getInstance().getLatitude() !=0.0
					&& UserSession.getInstance().getLongitude() != null && UserSession.getInstance().getLongitude() !=0.0) {
				Double lat = UserSession.getInstance().getLatitude();
				Double lng = UserSession.getInstance().getLongitude();
				String address = UserSession.getInstance().getAddress();
			
				this.latitude = lat;
				this.longitude = lng;
				this.address = address;
				this.addressReady = true;
				
				LatLng centerPos = null;
				if(lat != 0 && lng != 0) {
					centerPos = new LatLng(lat, lng);
					aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(centerPos, zoom, 0, 0)));
				
					if (marker != null) {
						marker.remove();
					}
					marker = aMap.addMarker(new MarkerOptions().position(centerPos).icon(
							BitmapDescriptorFactory.fromResource(R.drawable.ic_ml_mk)));
				}
				addressText.setText(address);
			}
		}
		
		this.submitButton = (TextView) findViewById(R.id.tv_submit_appoint);
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(addressReady) {
					Intent resultIntent = new Intent();
					
					// Coordinates are rounded to six decimals by going through text. Locale.US
					// keeps the decimal point a dot, which parseDouble accepts. For example,
					// 31.23041567 becomes "31.230416" and then 31.230416.
					resultIntent.putExtra("lat", Double.parseDouble(String.format(Locale.US, "%.6f", SelectPointActivity.this.latitude)));
					resultIntent.putExtra("lng", Double.parseDouble(String.format(Locale.US, "%.6f", SelectPointActivity.this.longitude)));
					resultIntent.putExtra("address", SelectPointActivity.this.address);
					// AppConstants.requestCodeSelectPoint is passed as the result code, so the caller
					// has to match on that value rather than on RESULT_OK.
					SelectPointActivity.this.setResult(AppConstants.requestCodeSelectPoint, resultIntent);
					SelectPointActivity.this.finish();
				}
				else {
					// Shown while no address yet matches the centre; the screen stays open.
					DialogUtils.showSimpleAlertDialog(SelectPointActivity.this, "请稍等，正在获取地址。。。");
				}
				
			}
		
		});
		
		this.mapTypeButton = (TextView) findViewById(R.id.tv_map_type_select);
		mapTypeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Toggles only between the satellite and normal types, and any other type leaves
				// both the map and the label unchanged. The label is set to name the type that the
				// next tap switches to.
				if (aMap != null) {
					int type = aMap.getMapType();
					if (AMap.MAP_TYPE_SATELLITE == type) {
						aMap.setMapType(AMap.MAP_TYPE_NORMAL);
						mapTypeButton.setText("卫星地图");
					} else if (AMap.MAP_TYPE_NORMAL == type) {
						aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
						mapTypeButton.setText("标准地图");
					}
				}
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
		super.setContentView(R.layout.layout_select_point);
		initBackButton();
		initMap(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MobclickAgent.onEvent(this, "onDestroy");
		// The map view is destroyed together with the activity.
		if(mapView != null) {
			mapView.onDestroy();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent, but initMap has already read its extras in onCreate, so the
		// starting point is not read again.
		setIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onEvent(this, "onPause");
		if(mapView != null) {
			// The map view's pause and resume follow the activity's own.
			mapView.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onEvent(this, "onResume");
		refreshIntent();
		if(mapView != null) {
			mapView.onResume();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mapView != null) {
			// Saves the map view's state into the same bundle that onCreate later passes back to
			// mapView.onCreate.
			mapView.onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		MobclickAgent.onEvent(this, "onStop");
	}
}
