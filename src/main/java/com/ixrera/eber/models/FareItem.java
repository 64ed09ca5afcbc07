/*
 * Holds four text values for one vehicle type, each set through a setter; carType and
 * estimatedFare are read back through getters, and the fare stays a String in whatever form it was
 * set, so arithmetic needs parsing first.
 */
package com.ixrera.eber.models;

/** The estimated fare of one vehicle type. */
public class FareItem {
    private String typeId;
    private String carType;
    private String estimatedFare;
    private String pricePerDistance;

    public void setTypeId(String typeId) { this.typeId = typeId; }
    public String getCarType() { return carType; }
    public void setCarType(String carType) { this.carType = carType; }
    public String getEstimatedFare() { return estimatedFare; }
    public void setEstimatedFare(String estimatedFare) { this.estimatedFare = estimatedFare; }
    public void setPricePerDistance(String pricePerDistance) { this.pricePerDistance = pricePerDistance; }
}
