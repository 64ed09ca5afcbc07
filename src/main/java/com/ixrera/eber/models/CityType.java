/*
 * Plain holder for one vehicle type's identity, images, prices and surge settings, filled through
 * setters and read through getters whose names often differ from the fields. Every field starts at
 * its Java default until set, and nothing here checks ranges or computes a fare.
 */
package com.ixrera.eber.models;

/** A vehicle type offered in a city, with its prices. */
public class CityType {
    /**
     * Public and without accessors, so any code holding the object can flip it directly; it starts
     * false.
     */
    public boolean isSelected;
    private String id;
    private String typeId;
    private String typeName;
    private String description;
    private String typeImageUrl;
    private String mapPinImageUrl;
    private double basePrice;
    private int basePriceDistance;
    private double pricePerUnitDistance;
    private double priceForTotalTime;
    private double priceForWaitingTime;
    private int maxSpace;
    private double cancellationFee;
    private double minFare;
    private double tollFee;
    private double tax;
    private double providerProfit;
    private String currency;
    private int unit;
    private String surgeStartHour;
    private String surgeEndHour;
    private String surgeMultiplier;
    private boolean surgeHours;
    private String createdAt;
    private String updatedAt;

    /**
     * There are two ids: getServiceTypeId returns id, set by setId, while getTypeId returns
     * typeId. They are separate values, so one cannot stand in for the other.
     */
    public String getServiceTypeId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTypeId() { return typeId; }
    public void setTypeId(String typeId) { this.typeId = typeId; }
    public String getTypeName() { return typeName; }
    public void setTypeName(String typeName) { this.typeName = typeName; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getTypeImageUrl() { return typeImageUrl; }
    public void setTypeImageUrl(String typeImageUrl) { this.typeImageUrl = typeImageUrl; }
    /**
     * The car image URL is the mapPinImageUrl set by setMapPinImageUrl.
     */
    public String getCarImageUrl() { return mapPinImageUrl; }
    public void setMapPinImageUrl(String mapPinImageUrl) { this.mapPinImageUrl = mapPinImageUrl; }
    public void setBasePrice(double basePrice) { this.basePrice = basePrice; }
    /**
     * basePriceDistance is an int while the per-distance price is a double; unit, also an int, is
     * held alongside without changing either.
     */
    public int getBasePriceDistance() { return basePriceDistance; }
    public void setBasePriceDistance(int basePriceDistance) { this.basePriceDistance = basePriceDistance; }
    public double getPricePerUnitDistance() { return pricePerUnitDistance; }
    public void setPricePerUnitDistance(double pricePerUnitDistance) { this.pricePerUnitDistance = pricePerUnitDistance; }
    /**
     * The time price, waiting fee, seat count and cancel fee read priceForTotalTime,
     * priceForWaitingTime, maxSpace and cancellationFee, each filled by the setter named after its
     * field.
     */
    public double getPricePerTime() { return priceForTotalTime; }
    public void setPriceForTotalTime(double priceForTotalTime) { this.priceForTotalTime = priceForTotalTime; }
    public double getWaitingFee() { return priceForWaitingTime; }
    public void setPriceForWaitingTime(double priceForWaitingTime) { this.priceForWaitingTime = priceForWaitingTime; }
    public int getSeatCount() { return maxSpace; }
    public void setMaxSpace(int maxSpace) { this.maxSpace = maxSpace; }
    public double getCancelFee() { return cancellationFee; }
    public void setCancellationFee(double cancellationFee) { this.cancellationFee = cancellationFee; }
    public double getMinFare() { return minFare; }
    public void setMinFare(double minFare) { this.minFare = minFare; }
    public double getTollFee() { return tollFee; }
    /**
     * Tax is a plain double, and nothing here decides whether it is a rate or an amount.
     */
    public double getTax() { return tax; }
    public void setTax(double tax) { this.tax = tax; }
    public void setProviderProfit(double providerProfit) { this.providerProfit = providerProfit; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public int getUnit() { return unit; }
    public void setUnit(int unit) { this.unit = unit; }
    /**
     * The surge start, end and multiplier are kept as Strings, so callers must parse them;
     * isSurgeHours is a separate flag and is not derived from those hours.
     */
    public String getSurgeStartHour() { return surgeStartHour; }
    public void setSurgeStartHour(String surgeStartHour) { this.surgeStartHour = surgeStartHour; }
    public String getSurgeEndHour() { return surgeEndHour; }
    public void setSurgeEndHour(String surgeEndHour) { this.surgeEndHour = surgeEndHour; }
    public String getSurgeMultiplier() { return surgeMultiplier; }
    public void setSurgeMultiplier(String surgeMultiplier) { this.surgeMultiplier = surgeMultiplier; }
    public boolean isSurgeHours() { return surgeHours; }
    public void setSurgeHours(boolean surgeHours) { this.surgeHours = surgeHours; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }
}
