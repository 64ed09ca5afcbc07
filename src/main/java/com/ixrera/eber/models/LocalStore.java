/*
 * Keeps the current position, the trip's pickup and destination, the area names and the saved home
 * and work places in one object that getInstance creates on first use and shares with every
 * caller. Screens write values through setters and read them back unchanged. clearTripAddresses
 * and clearDestination null the trip fields in groups, so a new booking does not pick up an old
 * pickup or destination, while the current position, area names and saved places are left as they
 * are.
 */
package com.ixrera.eber.models;

import com.google.android.gms.maps.model.LatLng;

/** The addresses and places the booking screens work with, kept in memory while the app runs. */
public class LocalStore {
    /**
     * Created by the first getInstance call and never replaced, so every screen sees the same
     * pickup and destination.
     */
    private static LocalStore instance;
    /**
     * Not touched by either clear method; it keeps the last position set.
     */
    private LatLng currentLatLng;
    private LatLng pickupLatLng;
    private String pickupAddress;
    private String pickupShortAddress;
    /**
     * These three destination fields are always cleared together by clearDestination, so all of
     * them read null after it.
     */
    private LatLng destinationLatLng;
    private String destinationAddress;
    private String destinationShortAddress;
    private String city;
    private String country;
    private String subAdminArea;
    private String homeAddress;
    private String homeShortAddress;
    /**
     * Primitive doubles default to 0.0, so a home never set reads as 0.0, 0.0 while homeAddress
     * stays null; the same holds for the work coordinates.
     */
    private double homeLatitude;
    private double homeLongitude;
    private String workAddress;
    private String workShortAddress;
    private double workLatitude;
    private double workLongitude;

    public static LocalStore getInstance() {
        if (instance == null) {
            instance = new LocalStore();
        }
        return instance;
    }

    /** Forgets the pickup and the destination of the trip. */
    public void clearTripAddresses() {
        pickupLatLng = null;
        pickupAddress = null;
        pickupShortAddress = null;
        // Called last, so pickup and destination end up null together while city, country and the
        // saved places survive.
        clearDestination();
    }

    /**
     * Nulls only the three destination fields and leaves the pickup, so a caller can drop the
     * destination while keeping the chosen pickup.
     */
    public void clearDestination() {
        destinationLatLng = null;
        destinationAddress = null;
        destinationShortAddress = null;
    }


    public LatLng getCurrentLatLng() { return currentLatLng; }
    public void setCurrentLatLng(LatLng currentLatLng) { this.currentLatLng = currentLatLng; }
    public LatLng getPickupLatLng() { return pickupLatLng; }
    public void setPickupLatLng(LatLng pickupLatLng) { this.pickupLatLng = pickupLatLng; }
    public String getPickupAddress() { return pickupAddress; }
    public void setPickupAddress(String pickupAddress) { this.pickupAddress = pickupAddress; }
    public String getPickupShortAddress() { return pickupShortAddress; }
    public void setPickupShortAddress(String pickupShortAddress) { this.pickupShortAddress = pickupShortAddress; }
    public LatLng getDestinationLatLng() { return destinationLatLng; }
    public void setDestinationLatLng(LatLng destinationLatLng) { this.destinationLatLng = destinationLatLng; }
    public String getDestinationAddress() { return destinationAddress; }
    public void setDestinationAddress(String destinationAddress) { this.destinationAddress = destinationAddress; }
    public String getDestinationShortAddress() { return destinationShortAddress; }
    public void setDestinationShortAddress(String destinationShortAddress) { this.destinationShortAddress = destinationShortAddress; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getSubAdminArea() { return subAdminArea; }
    /**
     * setAdminArea writes subAdminArea, which getSubAdminArea reads; there is no separate
     * admin-area field.
     */
    public void setAdminArea(String subAdminArea) { this.subAdminArea = subAdminArea; }
    public String getHomeAddress() { return homeAddress; }
    public void setHomeAddress(String homeAddress) { this.homeAddress = homeAddress; }
    public String getHomeShortAddress() { return homeShortAddress; }
    public void setHomeShortAddress(String homeShortAddress) { this.homeShortAddress = homeShortAddress; }
    public double getHomeLatitude() { return homeLatitude; }
    public void setHomeLatitude(double homeLatitude) { this.homeLatitude = homeLatitude; }
    public double getHomeLongitude() { return homeLongitude; }
    public void setHomeLongitude(double homeLongitude) { this.homeLongitude = homeLongitude; }
    public String getWorkAddress() { return workAddress; }
    public void setWorkAddress(String workAddress) { this.workAddress = workAddress; }
    public String getWorkShortAddress() { return workShortAddress; }
    public void setWorkShortAddress(String workShortAddress) { this.workShortAddress = workShortAddress; }
    public double getWorkLatitude() { return workLatitude; }
    public void setWorkLatitude(double workLatitude) { this.workLatitude = workLatitude; }
    public double getWorkLongitude() { return workLongitude; }
    public void setWorkLongitude(double workLongitude) { this.workLongitude = workLongitude; }
}
