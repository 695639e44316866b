package com.yb.loc.model;

import com.tzh.mob.R;
import com.yb.loc.util.AppUtils;

/**
 * A tracked user with position, visit times and display flags. The icon arrays must stay the same
 * length so that one iconIndex picks an avatar and a matching location marker.
 */
public class Member {
    // 用户ID
    private int id;

    // 用户别名
    private String nickname;

    private int type;

    private String phone;

    private int state;


    /**
     * Kept as a short, so a caller passing an int level must narrow it first.
     */
    private short battery;

    private String title;

    //用户所在位置
    private double lat;

    private double lng;
    private String address;
    // 到达时间
    private String arriveTime;
    // 离开时间
    private String leaveTime;

    //备注
    private String remark;

    private boolean shared;

    private boolean online;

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

    public void setState(int state) {
        this.state = state;
    }

    public short getBattery() {
        return battery;
    }

    public void setBattery(short battery) {
        this.battery = battery;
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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getArriveTime() {
        return arriveTime;
    }

    public void setArriveTime(String arriveTime) {
        this.arriveTime = arriveTime;
    }

    public String getLeaveTime() {
        return leaveTime;
    }

    public void setLeaveTime(String leaveTime) {
        this.leaveTime = leaveTime;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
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
