/*
 * Holds one contact's id, name, phone and sharing setting as plain fields; nothing is validated or
 * formatted.
 */
package com.ixrera.eber.models;

/** An emergency contact. */
public class Contact {
    private String id;
    private String name;
    private String phone;
    private int alwaysShareRideDetail;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    /**
     * getShareDetails returns the int stored by setAlwaysShareRideDetail, not a boolean, and it is
     * 0 until set.
     */
    public int getShareDetails() { return alwaysShareRideDetail; }
    public void setAlwaysShareRideDetail(int alwaysShareRideDetail) { this.alwaysShareRideDetail = alwaysShareRideDetail; }
}
