package com.yb.loc.model;

import com.tzh.mob.R;
import com.yb.loc.util.AppUtils;

/**
 * A tracked user with position, last address and time, and display flags. The icon arrays must
 * stay the same length so that one iconIndex picks an avatar and a matching location marker.
 */
public class Member {
    // 用户ID
    private int id;

    // 用户别名
    private String nickname;

    private int type;

    private String phone;

    private int battery;


    /**
     * 1 once the follow is accepted, so the list shows the member's location; 0 while it waits.
     */
    private short status;

    private String title;

    //用户所在位置
    private double lat;

    private double lng;
    private String name;
    // 位置地址
    private String locationAddress;
    // 定位时间
    private String locationTime;

    // 距离
    private String distance;

    private boolean shared;

    private boolean self;

    /**
     * Defaults to 0, the first icon, until pickRandomIcon runs; it indexes both icon arrays.
     */
    private int iconIndex;

    public int getAvatarRes() {
        // Throws ArrayIndexOutOfBoundsException if iconIndex is outside 0..avatarResIds.length-1.
        return avatarResIds[iconIndex];
    }

    public int getLocationRes() {
        // Uses the same index as getAvatarRes, so the avatar and the location marker always pair
        // up.
        return locationResIds[iconIndex];
    }

    /**
     * These arrays are per-instance public fields, so each Member holds its own copies of the
     * resource ids.
     */
    public int[] avatarResIds = new int[]{
            R.mipmap.ic_usr_1,
            R.mipmap.ic_usr_2,
            R.mipmap.ic_usr_3,
            R.mipmap.ic_usr_4

    };

    public int[] locationResIds = new int[]{
            R.mipmap.ic_usr_loc_1,
            R.mipmap.ic_usr_loc_2,
            R.mipmap.ic_usr_loc_3,
            R.mipmap.ic_usr_loc_4
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public short getStatus() {
        return status;
    }

    public void setStatus(short status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocationAddress() {
        return locationAddress;
    }

    public void setLocationAddress(String locationAddress) {
        this.locationAddress = locationAddress;
    }

    public String getLocationTime() {
        return locationTime;
    }

    public void setLocationTime(String locationTime) {
        this.locationTime = locationTime;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean isSelf() {
        return self;
    }

    public void setSelf(boolean self) {
        this.self = self;
    }

    /**
     * Gives the member its own avatar resource id, passed as a decimal string.
     */
    public void setAvatarResIds(String avatarResIds) {
        this.avatarResIds = new int[]{Integer.parseInt(avatarResIds)};
    }

    public void pickRandomIcon() {
        // The upper bound is length-1, giving 0..3 for four icons, if randomInt includes both
        // ends. locationResIds must be at least as long as this array.
        this.iconIndex = AppUtils.randomInt(0, avatarResIds.length - 1);
    }
}
