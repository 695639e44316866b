/*
 * Shows a map centred either on the user's own fix or, when started with an int extra "auid", on
 * that member's last position from UserSession, and lets the user query a track between two picked
 * times. onCreate sets the layout, then initTitleBar and initMap. initMap forwards the saved state
 * to the TextureMapView and wires the zoom, map-type, time-picker and search controls. A search
 * posts uid, the optional auid and both time labels to loadLocationList. When the reply has r == 0
 * and a non-empty result, it removes earlier overlays and draws a polyline, markers at the
 * interior points, start and end markers, and a marker that animates along the path. Overlay
 * handles live in fields, so each search or jump can remove what the previous one added. The map
 * view's pause, resume, save and destroy are forwarded from the matching activity callbacks.
 */
package com.yb.loc.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.utils.SpatialRelationUtil;
import com.amap.api.maps.utils.overlay.SmoothMoveMarker;
import com.tzh.mob.R;
import com.umeng.analytics.MobclickAgent;
import com.yb.loc.model.Member;
import com.yb.loc.session.ApiClient;
import com.yb.loc.session.HttpCallback;
import com.yb.loc.session.UserSession;
import com.yb.loc.stats.TimePickerDialog;
import com.yb.loc.util.DateUtils;
import com.yb.loc.util.DialogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.Callback;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  位置轨迹
 */
public class LocationActivity extends Activity {

    private LinearLayout leftButton;
    private TextView titleView;

    /**
     * Its own lifecycle must be driven by this activity; see onCreate, onPause, onResume,
     * onSaveInstanceState and onDestroy.
     */
    private TextureMapView mapView;
    private AMap aMap;

    private TextView mapTypeButton;
    private ImageView zoomInButton;
    private ImageView zoomOutButton;
    private ImageView locationButton;
    /**
     * Polyline from the last successful search, removed before the next one is drawn.
     */
    private Polyline trackPolyline;
    /**
     * Markers on the interior points of the last track. They are removed and the list is cleared
     * at the start of each redraw.
     */
    private List<Marker> markers = new ArrayList<Marker>();
    private Marker startMarker;
    private Marker endMarker;
    /**
     * Animated marker of the last track. It is stopped, removed and destroyed before a new one is
     * created.
     */
    private SmoothMoveMarker smoothMarker;

    /**
     * Single location marker shared by moveToCurrentLocation, showDeviceLocation and the track's
     * end point. Each of them removes the old one before adding its own, so at most one is on the
     * map.
     */
    private Marker currentMarker;
    private TextView searchButton;
    private LinearLayout startTimeLayout;
    private LinearLayout endTimeLayout;
    private TextView startTimeView;
    private TextView endTimeView;

    /**
     * Starts at 15 and is updated from onCameraChangeFinish, so location jumps keep whatever zoom
     * the user last chose.
     */
    private float zoomLevel = 15;


    /**
     * Centres on the session's own fix and replaces currentMarker. A null or zero latitude or
     * longitude counts as no fix and returns silently.
     */
    private void moveToCurrentLocation() {

        // The null tests come before the == 0 tests, and || short-circuits. Because of that order,
        // a Double is unboxed only when it is non-null.
        if(UserSession.getInstance().getLatitude() == null ||
                UserSession.getInstance().getLatitude() == 0 ||
                UserSession.getInstance().getLongitude() == null ||
                UserSession.getInstance().getLongitude() == 0) {
            return;
        }
        Double lat = UserSession.getInstance().getLatitude();
        Double lng = UserSession.getInstance().getLongitude();
        LatLng gpsPos = new LatLng(lat, lng);

        // aMap is null until initMap has run, so the camera move and marker are skipped before
        // that.
        if (aMap != null) {
            aMap.animateCamera(CameraUpdateFactory
                    .newCameraPosition(new CameraPosition(gpsPos, zoomLevel, 0.0F, 0.0F)));
            if (currentMarker != null) {
                currentMarker.remove();
            }
            currentMarker = aMap.addMarker(new MarkerOptions()
                    .position(gpsPos).icon(BitmapDescriptorFactory
                            .fromResource(R.mipmap.ic_usr_loc_0)));
        }

    }
    /**
     * Looks up the member by auid in UserSession. Nothing happens when no member is found or when
     * either coordinate is 0, which counts as no position. Otherwise it centres the map there with
     * the member's own marker icon.
     */
    private void showDeviceLocation(int auid) {

        Member member = UserSession.getInstance().findLocationById(auid);
        if(member != null) {
            double lat = member.getLat();
            double lng = member.getLng();
            if(lat == 0 || lng == 0) {
                return;
            }
            LatLng gpsPos = new LatLng(lat, lng);

            if (aMap != null) {
                aMap.animateCamera(CameraUpdateFactory
                        .newCameraPosition(new CameraPosition(gpsPos, zoomLevel, 0.0F, 0.0F)));
                if (currentMarker != null) {
                    currentMarker.remove();
                }
                currentMarker = aMap.addMarker(new MarkerOptions()
                        .position(gpsPos).icon(BitmapDescriptorFactory
                                .fromResource(member.getLocationRes())));
            }
        }

    }
    /**
     * 初始化地图
     */
    private void initMap(Bundle savedInstanceState) {

        mapView = (TextureMapView) findViewById(R.id.track_mapview);

        // The map view needs onCreate forwarded with the saved state before getMap is used.
        mapView.onCreate(savedInstanceState);

        aMap = mapView.getMap();
        // Satellite is the default type. The map-type button below toggles between satellite and
        // normal from there.
        aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
        aMap.getUiSettings().setZoomControlsEnabled(false);

        locationButton = (ImageView) findViewById(R.id.img_location);

        Intent intent = getIntent();
        // With an auid extra, the screen shows that member, so the own-location button is hidden.
        // getIntExtra falls back to 0 if the extra has another type.
        if(intent != null && intent.hasExtra("auid")) {
            locationButton.setVisibility(View.GONE);
            showDeviceLocation(intent.getIntExtra("auid", 0));
        }else {
            // 定位图层
            aMap.setMyLocationEnabled(true);
            // 定位图层样式
            MyLocationStyle locationStyle = new MyLocationStyle();
            locationStyle.myLocationType(2);
            // 60 * 60 * 1000 = 3,600,000 ms, which is one hour between location-layer updates.
            locationStyle.interval(60 * 60 * 1000);
            aMap.setMyLocationStyle(locationStyle);
            moveToCurrentLocation();

            locationButton.setVisibility(View.VISIBLE);
            locationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveToCurrentLocation();
                }
            });
        }

        // Only the finished camera position is used: its zoom is saved for later location jumps.
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition arg0) {
                // 移动地图
            }

            @Override
            public void onCameraChangeFinish(CameraPosition position) {
                // 放大或者缩小地图
                zoomLevel = position.zoom;
            }
        });

        zoomInButton = (ImageView) findViewById(R.id.img_zoom_add);
        zoomInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 放大
                if (aMap != null) {
                    // A one-step zoom animated over 1000 ms. onCameraChangeFinish then records the
                    // new level.
                    aMap.animateCamera(CameraUpdateFactory.zoomIn(), 1000,
                            null);
                }
            }
        });

        zoomOutButton = (ImageView) findViewById(R.id.img_zoom_minus);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 缩小
                if (aMap != null) {
                    aMap.animateCamera(CameraUpdateFactory.zoomOut(), 1000,
                            null);
                }

            }
        });

        mapTypeButton = (TextView) findViewById(R.id.tv_map_type);
        mapTypeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 切换地图模式
                if (aMap != null) {
                    // Only the satellite and normal types are toggled; any other type leaves the
                    // map unchanged. The label is set to the mode the next tap switches to.
                    int mapType = aMap.getMapType();
                    if (AMap.MAP_TYPE_SATELLITE == mapType) {
                        aMap.setMapType(AMap.MAP_TYPE_NORMAL);
                        mapTypeButton.setText("卫星地图");
                    } else if (AMap.MAP_TYPE_NORMAL == mapType) {
                        aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                        mapTypeButton.setText("标准地图");
                    }
                }
            }
        });
        startTimeView = (TextView) findViewById(R.id.tv_start_time);
        endTimeView = (TextView) findViewById(R.id.tv_end_time);

        // The pickers below read these labels back with the pattern yyyy-MM-dd HH:mm. Search also
        // sends them as typed, so both must stay in that format.
        startTimeView.setText(DateUtils.getThreeHoursAgoString());
        endTimeView.setText(DateUtils.getCurrentTime());

        startTimeLayout = (LinearLayout) findViewById(R.id.layout_start_time);
        startTimeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 选择开始时间
                String curTime = startTimeView.getText().toString().trim();
                // Parses the current label and splits it into year, month, day, hour and minute
                // strings, which the dialog uses as its first selection. The formatted string the
                // dialog returns is written back to the label, and search reads it from there.
                Date curDate = DateUtils.parseDate(curTime, "yyyy-MM-dd HH:mm");

                String curYear = DateUtils.formatDate(curDate, "yyyy");
                String curMonth = DateUtils.formatDate(curDate, "MM");
                String curDay = DateUtils.formatDate(curDate, "dd");
                String curHour = DateUtils.formatDate(curDate, "HH");
                String curMinute = DateUtils.formatDate(curDate, "mm");
                TimePickerDialog timePicker = new TimePickerDialog(LocationActivity.this,
                        curYear, curMonth, curDay, curHour, curMinute, new TimePickerDialog.OnTimeSelectListener() {
                    @Override
                    public void onSelected(String formatTime) {
                        startTimeView.setText(formatTime);
                    }
                });
                timePicker.show();
            }
        });

        endTimeLayout = (LinearLayout) findViewById(R.id.layout_end_time);
        endTimeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 选择结束时间
                String curTime = endTimeView.getText().toString().trim();
                // Same as the start picker, but reads and writes the end label.
                Date curDate = DateUtils.parseDate(curTime, "yyyy-MM-dd HH:mm");

                String curYear = DateUtils.formatDate(curDate, "yyyy");
                String curMonth = DateUtils.formatDate(curDate, "MM");
                String curDay = DateUtils.formatDate(curDate, "dd");
                String curHour = DateUtils.formatDate(curDate, "HH");
                String curMinute = DateUtils.formatDate(curDate, "mm");
                TimePickerDialog timePicker = new TimePickerDialog(LocationActivity.this,
                        curYear, curMonth, curDay, curHour, curMinute, new TimePickerDialog.OnTimeSelectListener() {
                    @Override
                    public void onSelected(String formatTime) {
                        endTimeView.setText(formatTime);
                    }
                });
                timePicker.show();
            }
        });

        searchButton = (TextView) findViewById(R.id.tv_track_search);
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 查询轨迹
                final String startTime = startTimeView.getText().toString().trim();
                final String endTime = endTimeView.getText().toString().trim();

                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", UserSession.getInstance().getUserId());
                Intent intent = getIntent();
                if(intent != null && intent.hasExtra("auid")) {
                    // auid is added only when viewing another member. Without it the server gets
                    // just uid and the times.
                    params.put("auid", String.valueOf(intent.getIntExtra("auid", 0)));
                }
                params.put("datetime", "1");
                params.put("start_time", startTime);
                params.put("end_time", endTime);
                ApiClient.getInstance(LocationActivity.this).loadLocationList(params, new HttpCallback() {
                    @Override
                    public void onFinished() {
                    }

                    @Override
                    public void onError(Throwable e, boolean isOnCallback) {
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException c) {
                    }

                    @Override
                    public void onSuccess(String body) {
                        try{
                            // Each result entry holds lat and lng as strings. A malformed entry
                            // throws inside the loop, so the catch drops the whole draw and the
                            // previous overlays stay.
                            if(DateUtils.isNotEmpty(body)) {
                                JSONObject jsObj = new JSONObject(body);
                                if(jsObj.has("r")) {
                                    int r = jsObj.getInt("r");
                                    if(r == 0) {
                                        JSONArray rptArr = jsObj.getJSONArray("result");
                                        int rptLen = rptArr.length();

                                        // An empty result leaves the map unchanged, so the earlier
                                        // track stays visible.
                                        if(rptLen > 0) {
                                            List<LatLng> lnglatList = new ArrayList<LatLng>();
                                            LatLng start = null;
                                            LatLng end = null;
                                            for(int i = 0; i < rptLen; i++) {

                                                JSONObject locObj = rptArr.getJSONObject(i);
                                                double tlatitude =
                                                        Double.parseDouble(locObj.getString("lat"));
                                                double tlongitude =
                                                        Double.parseDouble(locObj.getString("lng"));
                                                LatLng tlatLng = new LatLng(tlatitude, tlongitude);
                                                lnglatList.add(tlatLng);
                                            }
                                            // Removes every overlay from the previous search or
                                            // location jump before drawing, so tracks do not pile
                                            // up.
                                            if(aMap != null) {
                                                if(trackPolyline != null) {
                                                    trackPolyline.remove();
                                                }
                                                if(markers != null && !markers.isEmpty()) {
                                                    int mkSize = markers.size();
                                                    for(int k = 0; k < mkSize; k++) {
                                                        markers.get(k).remove();
                                                    }
                                                    markers.clear();
                                                }
                                                if(startMarker != null) {
                                                    startMarker.remove();
                                                }
                                                if(endMarker != null) {
                                                    endMarker.remove();
                                                }
                                                if(currentMarker != null) {
                                                    currentMarker.remove();
                                                }
                                                if(smoothMarker != null) {
                                                    // Stops, removes and destroys the animated marker in
                                                    // that order before a new one replaces it.
                                                    smoothMarker.stopMove();
                                                    smoothMarker.removeMarker();
                                                    smoothMarker.destroy();
                                                }

                                                // zoomTo changes only the zoom, not the centre.
                                                // onCameraChangeFinish then stores 19 as the zoom
                                                // for later jumps.
                                                aMap.animateCamera(CameraUpdateFactory.zoomTo(19));

                                                // Draws the whole track as a single geodesic line,
                                                // 20 px wide, in the main colour.
                                                trackPolyline = aMap.addPolyline(new PolylineOptions().
                                                        addAll(lnglatList).geodesic(true).color(getResources().getColor(R.color.mainColor)).width(20));

                                                int lsSize = lnglatList.size();
                                                // Index 0 becomes start, the last index becomes end,
                                                // and every point between gets a track marker. With
                                                // four points, p0 is start, p1 and p2 get markers,
                                                // and p3 is end. With a single point, j == 0 is
                                                // tested first, so end stays null and only the start
                                                // marker is drawn.
                                                for(int j = 0; j < lsSize; j++) {
                                                    if (j == 0) {
                                                        start = lnglatList.get(j);
                                                    } else if ((lsSize - 1) == j) {
                                                        end = lnglatList.get(j);
                                                    } else {
                                                        // 显示轨迹图标
                                                        Marker marker   = aMap.addMarker(new MarkerOptions().position(lnglatList.get(j)).icon(BitmapDescriptorFactory
                                                                .fromResource(R.drawable.ic_tm_tk_mv)));
                                                        markers.add(marker);

                                                    }
                                                }

                                                if(start != null) {
                                                    startMarker = aMap.addMarker(new MarkerOptions()
                                                            .position(start).icon(BitmapDescriptorFactory
                                                                    .fromResource(R.drawable.ic_ml_mk_start)));
                                                }
                                                if(end != null) {
                                                    // The end icon is built from an inflated view so it
                                                    // can show either the own-location image or, for an
                                                    // auid, the member's icon. Both currentMarker and
                                                    // endMarker are placed on the final point.
                                                    View locView = LayoutInflater.from(LocationActivity.this)
                                                            .inflate(R.layout.layout_map_marker, null);
                                                    ImageView img = (ImageView) locView.findViewById(R.id.qb_map_marker_image);

                                                    img.setImageResource(R.mipmap.ic_usr_loc_0);
                                                    Intent intent = getIntent();
                                                    if(intent != null && intent.hasExtra("auid")) {
                                                        Member member = UserSession.getInstance().
                                                                findLocationById(intent.getIntExtra("auid", 0));
                                                        if(member != null) {
                                                            img.setImageResource(member.getLocationRes());
                                                        }
                                                    }
                                                    currentMarker = aMap.addMarker(new MarkerOptions()
                                                            .position(end).icon(BitmapDescriptorFactory.fromView(locView)));


                                                    endMarker = aMap.addMarker(new MarkerOptions()
                                                            .position(end).icon(BitmapDescriptorFactory
                                                                    .fromResource(R.drawable.ic_ml_mk_end)));
                                                }
                                                smoothMarker = new SmoothMoveMarker(aMap);
                                                smoothMarker.setDescriptor(
                                                        BitmapDescriptorFactory.fromResource(R.drawable.ic_tk_rn_hty));
                                                // start is element 0 of the list. The utility
                                                // returns the index of the point nearest to it, that
                                                // element is set to start, and the animation runs
                                                // from that index to the last point. subList is a
                                                // view backed by lnglatList, not a copy.
                                                Pair<Integer, LatLng> pair = SpatialRelationUtil.calShortestDistancePoint(lnglatList, start);
                                                lnglatList.set(pair.first, start);
                                                List<LatLng> subList = lnglatList.subList(pair.first, lnglatList.size());
                                                smoothMarker.setPoints(subList);
                                                // 20 is the duration of the whole sublist's
                                                // animation, not of each segment.
                                                smoothMarker.setTotalDuration(20);
                                                smoothMarker.startSmoothMove();
                                            }
                                        }
                                    }else if(-1 == r) {
                                        String errMsg = "";
                                        if(jsObj.has("errmsg")) {
                                            errMsg = jsObj.getString("errmsg");
                                        }
                                        if(DateUtils.isNotEmpty(errMsg)) {
                                            DialogUtils.showSimpleAlertDialog(LocationActivity.this, errMsg);
                                        }
                                    }
                                }
                           }
                        }catch (Exception ex) {
                        }
                    }
                });
            }
        });

    }



    /**
     * The title starts as the own-location string and is switched to the member's location string
     * when the intent has an auid extra.
     */
    private void initTitleBar() {
        leftButton = (LinearLayout) findViewById(R.id.btn_left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView = (TextView) findViewById(R.id.title_name);
        titleView.setText(getString(R.string.title_my_location));
        Intent intent = getIntent();
        if(intent != null && intent.hasExtra("auid")) {
            titleView.setText(getString(R.string.title_ta_location));
        }

    }

    private void checkIntent() {
        Intent intent = getIntent();

    }
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onEvent(this, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must be set before initTitleBar and initMap look up their views.
        setContentView(R.layout.layout_track_map);
        initTitleBar();
        initMap(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MobclickAgent.onEvent(this, "onDestroy");
        if(mapView != null) {
            // Releases the map view, which is needed because it was created through
            // mapView.onCreate.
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
        // Later getIntent calls, as in search and the end-marker icon, see this new intent.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onEvent(this, "onPause");
        if(mapView != null) {
            // Pausing the map view keeps its rendering in step with the activity.
            mapView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onEvent(this, "onResume");
        checkIntent();
        if(mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            // Saves the map view's state into the same bundle that initMap passes back to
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
