/*
 * Carries one trip's addresses, coordinates, route points, totals, dates, status flags and
 * provider details for display, each set through its own setter. Total, distance and time are kept
 * as Strings and shown as given, while the status flags are ints and cancellationFee is a double.
 * Several getters are named differently from their fields (getTripNumber for uniqueId,
 * getRoutePoints for tripLocations, getBookingDate for startDate, getMapUrl for mapImage), so pair
 * them by field when changing either side.
 */
package com.ixrera.eber.models;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;

/** A past or scheduled trip as the history, detail and booking screens show it. */
public class Trip {
    private String tripId;
    private String uniqueId;
    private String sourceAddress;
    private String destinationAddress;
    /**
     * Read through getSourceLocation and getDestinationLocation; each stays null until its setter
     * runs.
     */
    private LatLng sourceLatLng;
    private LatLng destinationLatLng;
    /**
     * Holds the same JSONArray object the caller passed, not a list of LatLng, so readers must
     * parse its entries themselves and later changes to that array show here.
     */
    private JSONArray tripLocations;
    private String total;
    private String totalDistance;
    private String totalTime;
    private String currency;
    /**
     * A bare int code kept beside totalDistance; nothing here converts distances by it.
     */
    private int unit;
    /**
     * date and time are read through getDate and getTripTime, while startDate and startTime are
     * read through getBookingDate and getBookingTime, so the two pairs must not be swapped.
     */
    private String date;
    private String time;
    private String startDate;
    private String startTime;
    /**
     * Read through getIsCancelled, which returns cancelledByUser only; tripCancelled below is a
     * separate flag.
     */
    private int cancelledByUser;
    private int tripCancelled;
    private int tripCompleted;
    /**
     * A double, unlike the String total, so it can be used in arithmetic directly, while total
     * needs parsing first.
     */
    private double cancellationFee;
    /**
     * Set by setProviderRated and read by getIsUserRated, which returns this same field.
     */
    private int providerRated;
    private int isTipPaid;
    private String providerFirstName;
    private String providerLastName;
    private String providerPicture;
    private String providerPhone;
    /**
     * Returned by getMapUrl as the text that was set; it is not checked to be a URL.
     */
    private String mapImage;

    public String getTripId() { return tripId; }
    public void setTripId(String tripId) { this.tripId = tripId; }
    public String getTripNumber() { return uniqueId; }
    public void setUniqueId(String uniqueId) { this.uniqueId = uniqueId; }
    public String getSourceAddress() { return sourceAddress; }
    public void setSourceAddress(String sourceAddress) { this.sourceAddress = sourceAddress; }
    public String getDestinationAddress() { return destinationAddress; }
    public void setDestinationAddress(String destinationAddress) { this.destinationAddress = destinationAddress; }
    public LatLng getSourceLocation() { return sourceLatLng; }
    public void setSourceLatLng(LatLng sourceLatLng) { this.sourceLatLng = sourceLatLng; }
    public LatLng getDestinationLocation() { return destinationLatLng; }
    public void setDestinationLatLng(LatLng destinationLatLng) { this.destinationLatLng = destinationLatLng; }
    public JSONArray getRoutePoints() { return tripLocations; }
    public void setTripLocations(JSONArray tripLocations) { this.tripLocations = tripLocations; }
    public String getTotal() { return total; }
    public void setTotal(String total) { this.total = total; }
    public String getTotalDistance() { return totalDistance; }
    public void setTotalDistance(String totalDistance) { this.totalDistance = totalDistance; }
    public String getTotalTime() { return totalTime; }
    public void setTotalTime(String totalTime) { this.totalTime = totalTime; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public int getUnit() { return unit; }
    public void setUnit(int unit) { this.unit = unit; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getTripTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public String getBookingDate() { return startDate; }
    public void setStartDate(String startDate) { this.startDate = startDate; }
    public String getBookingTime() { return startTime; }
    public void setStartTime(String startTime) { this.startTime = startTime; }
    public int getIsCancelled() { return cancelledByUser; }
    public void setCancelledByUser(int cancelledByUser) { this.cancelledByUser = cancelledByUser; }
    public void setTripCancelled(int tripCancelled) { this.tripCancelled = tripCancelled; }
    public void setTripCompleted(int tripCompleted) { this.tripCompleted = tripCompleted; }
    public void setCancellationFee(double cancellationFee) { this.cancellationFee = cancellationFee; }
    public int getIsUserRated() { return providerRated; }
    public void setProviderRated(int providerRated) { this.providerRated = providerRated; }
    public int getIsTipPaid() { return isTipPaid; }
    public String getProviderFirstName() { return providerFirstName; }
    public void setProviderFirstName(String providerFirstName) { this.providerFirstName = providerFirstName; }
    public String getProviderLastName() { return providerLastName; }
    public void setProviderLastName(String providerLastName) { this.providerLastName = providerLastName; }
    public String getProviderPicture() { return providerPicture; }
    public void setProviderPicture(String providerPicture) { this.providerPicture = providerPicture; }
    public void setProviderPhone(String providerPhone) { this.providerPhone = providerPhone; }
    public String getMapUrl() { return mapImage; }
    public void setMapImage(String mapImage) { this.mapImage = mapImage; }
}
