package com.yb.loc.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.tzh.mob.R;
import com.yb.loc.model.Member;
import com.yb.loc.ui.LoginActivity;
import com.yb.loc.util.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The process-wide session. The user, the last position, the pay state and the push client id are
 * kept in SharedPreferences, so they survive a restart; the battery and the member list live in
 * memory only.
 */
public class UserSession {
    private static UserSession instance;

    private Context context;
    private SharedPreferences prefs;

    /**
     * Null until the first battery broadcast.
     */
    private Integer battery;

    private List<Member> locations = new ArrayList<Member>();

    public static UserSession getInstance() {
        if (instance == null) {
            // Created on first use. context and prefs stay null until init runs, so the getters
            // throw before then.
            instance = new UserSession();
        }
        return instance;
    }

    /**
     * Must run before anything reads the session; WeApplication calls it from onCreate.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("user_session", Context.MODE_PRIVATE);
        // Battery and members are kept in memory only, so each init starts them over as empty.
        this.battery = null;
        this.locations = new ArrayList<Member>();
    }

    public String getUserId() {
        // An empty string, not null, when no user is stored. isLoggedIn tests for exactly that.
        return prefs.getString("uid", "");
    }

    public void setUserId(String userId) {
        prefs.edit().putString("uid", userId).apply();
    }

    public String getPhone() {
        return prefs.getString("phone", "");
    }

    public void setPhone(String phone) {
        prefs.edit().putString("phone", phone).apply();
    }

    public boolean isLoggedIn() {
        return DateUtils.isNotEmpty(getUserId());
    }

    /**
     * Opens the login screen when no user is bound.
     */
    public void requireLogin(Activity activity) {
        if (!isLoggedIn()) {
            activity.startActivity(new Intent(activity, LoginActivity.class));
        }
    }

    /**
     * Null when no position is known yet.
     */
    public Double getLatitude() {
        // Stored as a string because SharedPreferences has no double. A missing key means no fix
        // yet.
        String value = prefs.getString("lat", null);
        return value == null ? null : Double.valueOf(value);
    }

    public void setLatitude(Double latitude) {
        prefs.edit().putString("lat", String.valueOf(latitude)).apply();
    }

    public Double getLongitude() {
        String value = prefs.getString("lng", null);
        return value == null ? null : Double.valueOf(value);
    }

    public void setLongitude(Double longitude) {
        prefs.edit().putString("lng", String.valueOf(longitude)).apply();
    }

    public String getAddress() {
        return prefs.getString("address", "");
    }

    public void setAddress(String address) {
        prefs.edit().putString("address", address).apply();
    }

    public Integer getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public List<Member> getLocations() {
        return locations;
    }

    /**
     * A member with the same phone is replaced in its place, so adding the self entry again does
     * not double it.
     */
    public void addLocation(Member member) {
        // Matching is by phone. An entry whose phone is null never matches, so a new member is
        // appended after it.
        for (int i = 0; i < locations.size(); i++) {
            String phone = locations.get(i).getPhone();
            if (phone != null && phone.equals(member.getPhone())) {
                locations.set(i, member);
                return;
            }
        }
        locations.add(member);
    }

    public Member findLocationByPhone(String phone) {
        for (Member member : locations) {
            if (member.getPhone() != null && member.getPhone().equals(phone)) {
                return member;
            }
        }
        return null;
    }

    public Member findLocationById(int id) {
        for (Member member : locations) {
            // The first member with that id wins.
            if (member.getId() == id) {
                return member;
            }
        }
        return null;
    }

    /**
     * The self entry: the one member marked self.
     */
    public Member getCurrentLocation() {
        for (Member member : locations) {
            if (member.isSelf()) {
                return member;
            }
        }
        return null;
    }

    public String getPayType() {
        return prefs.getString("pay_type", "");
    }

    public void setPayType(String payType) {
        prefs.edit().putString("pay_type", payType).apply();
    }

    public void setVipLevel(int vipLevel) {
        prefs.edit().putInt("vip", vipLevel).apply();
    }

    public boolean isVip() {
        // Only level 1 counts as VIP. The value is 0 when it was never set, and any other level is
        // not VIP.
        return 1 == prefs.getInt("vip", 0);
    }

    public String getAppName() {
        return context.getString(R.string.app_name);
    }

    public String getAppEntry() {
        return context.getString(R.string.app_entry);
    }

    public String getChannel() {
        return context.getString(R.string.app_channel);
    }

    /**
     * The referral code sent with a WeChat sign-in; empty by default.
     */
    public String getChannelCode() {
        return context.getString(R.string.channel_code);
    }

    public boolean isWhiteHostsEmpty() {
        return context.getResources().getStringArray(R.array.white_hosts).length == 0;
    }

    public boolean matchesWhiteHost(String url) {
        // A url without a host gives null, which matches no listed host.
        String host = Uri.parse(url).getHost();
        // This is an exact host match, so a subdomain of a listed host does not match.
        return Arrays.asList(context.getResources().getStringArray(R.array.white_hosts)).contains(host);
    }

    /**
     * The device's user agent, sent as "ua" with a WeChat sign-in.
     */
    public String getUserAgent() {
        return System.getProperty("http.agent");
    }

    public void setClientId(String clientId) {
        prefs.edit().putString("cid", clientId).apply();
    }

    /**
     * Sends the push client id once both a user and an id are known.
     */
    public void uploadClientInfo() {
        String cid = prefs.getString("cid", "");
        // Returns quietly while either the user or the id is missing, so it can be called again
        // once the other is known.
        if (!isLoggedIn() || DateUtils.isEmpty(cid)) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", getUserId());
        params.put("cid", cid);
        // No callback is given, so the server's answer is not read.
        ApiClient.getInstance(context).uploadGetuiCid(params, null);
    }

    /**
     * Sends the last known position with the battery, when logged in and a position is known.
     */
    public void uploadLocation() {
        if (!isLoggedIn() || getLatitude() == null || getLongitude() == null) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", getUserId());
        params.put("phone", getPhone());
        params.put("lat", String.valueOf(getLatitude()));
        params.put("lng", String.valueOf(getLongitude()));
        params.put("address", getAddress());
        // The battery is sent as null until the first battery broadcast arrives.
        params.put("battery", battery == null ? null : String.valueOf(battery));
        ApiClient.getInstance(context).uploadLocation(params, null);
    }
}
