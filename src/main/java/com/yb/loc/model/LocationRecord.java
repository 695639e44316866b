package com.yb.loc.model;

/**
 * One saved place with coordinates, an address, an avatar and two flags that are stored as ints.
 */
public class LocationRecord {
    private int id;

    private String phone;

    private String name;

    /**
     * Write-only here; no getter reads it back.
     */
    private int type;

    private double lat;
    private double lng;
    private String address;

    /**
     * Stored as an int; only the value 1 counts as true in isSharing, so 0, 2 or -1 all read as
     * false.
     */
    private int sharing;

    /**
     * Same rule as sharing: only 1 counts as true in isNotify.
     */
    private int notify;

    private String avatar;

    /**
     * Same rule as sharing: only 1 counts as true in isArrive and isLeave.
     */
    private int arrive;

    private int leave;

    public void setId(int id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLat(double lat) {
        this.lat = lat;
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

    public boolean isSharing() {
        // The constant is on the left, but the result is the same as sharing == 1.
        return 1 == sharing;
    }

    public boolean isNotify() {
        return 1 == notify;
    }

    public void setSharing(int sharing) {
        this.sharing = sharing;
    }

    public void setNotify(int notify) {
        this.notify = notify;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean isArrive() {
        return 1 == arrive;
    }

    public void setArrive(int arrive) {
        this.arrive = arrive;
    }

    public boolean isLeave() {
        return 1 == leave;
    }

    public void setLeave(int leave) {
        this.leave = leave;
    }
}
