/*
 * One shared object, created on first use by getInstance, into which trip data is copied field by
 * field through setters and from which screens read it back. Every field starts at its Java
 * default of 0, false or null until a setter runs, so a getter called before any trip data is
 * stored returns that default. Several getters have different names from the fields and setters
 * that fill them, so a value is written with the setter named after the field and read with the
 * getter named after its use.
 */
package com.ixrera.eber.models;

/** The current trip and its provider, kept in memory while the app runs. */
public class AppState {
    private static AppState instance;
    /**
     * The int flags below hold whatever codes the setters receive; this class gives meaning only
     * to providerAccepted, through getTripAction.
     */
    private int tripStatus;
    private int providerAccepted;
    private int tripEnd;
    private int providerRated;
    private String uniqueId;
    private String providerId;
    private String providerFirstName;
    private String providerLastName;
    private String providerPicture;
    private String providerPhone;
    private String providerCountryPhoneCode;
    private String providerLatitude;
    private String providerLongitude;
    private String carModel;
    private String carNumber;
    private String mapPinImageUrl;
    private String sourceAddress;
    private String destinationAddress;
    private double sourceLatitude;
    private double sourceLongitude;
    private String destinationLatitude;
    private String destinationLongitude;
    private String serverTime;
    private String timeZone;
    private String currency;
    private int unit;
    private int paymentMode;
    private boolean fixedFare;
    private boolean tip;
    private int tripType;
    private double tripTypeAmount;
    private double total;
    private double totalAfterSurgeFees;
    private double promoPayment;
    private double referralPayment;
    private double cancellationFee;
    private int promoUsed;
    private String waitingTimeStartAfterMinute;
    private double priceForWaitingTime;
    private int totalWaitTime;
    private double estimatedFare;
    private double distance;
    private int time;
    private double basePrice;
    private double promoDiscount;
    private int isInvoiceSubmitted;
    private int paymentStatus;
    private String geocodeResponse;

    /**
     * Created lazily on the first call; every later call returns the same object, so a value set
     * by one screen is visible to all others until it is overwritten.
     */
    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    public int getTripStatus() { return tripStatus; }
    public void setTripStatus(int tripStatus) { this.tripStatus = tripStatus; }
    /**
     * Reads providerAccepted, the value stored by setProviderAccepted. getTripAction turns the
     * value 1 into action 1 and anything else, including the default 0, into action 2.
     */
    public int getIsProviderAccepted() { return providerAccepted; }
    public void setProviderAccepted(int providerAccepted) { this.providerAccepted = providerAccepted; }
    public int getIsTripEnd() { return tripEnd; }
    public void setTripEnd(int tripEnd) { this.tripEnd = tripEnd; }
    public void setProviderRated(int providerRated) { this.providerRated = providerRated; }
    /**
     * The trip number is the uniqueId written by setUniqueId; there is no field or setter named
     * after the trip number.
     */
    public String getTripNumber() { return uniqueId; }
    public void setUniqueId(String uniqueId) { this.uniqueId = uniqueId; }
    public String getProviderId() { return providerId; }
    public void setProviderId(String providerId) { this.providerId = providerId; }
    public String getProviderFirstName() { return providerFirstName; }
    public void setProviderFirstName(String providerFirstName) { this.providerFirstName = providerFirstName; }
    public String getProviderLastName() { return providerLastName; }
    public void setProviderLastName(String providerLastName) { this.providerLastName = providerLastName; }
    /**
     * Joins the two names with one space, so Ana and Ruiz give Ana Ruiz. A null part appears as
     * the text null, as Java string concatenation does.
     */
    public String getProviderName() { return providerFirstName + " " + providerLastName; }
    public String getProviderPicture() { return providerPicture; }
    public void setProviderPicture(String providerPicture) { this.providerPicture = providerPicture; }
    public String getProviderPhone() { return providerPhone; }
    public void setProviderPhone(String providerPhone) { this.providerPhone = providerPhone; }
    public String getProviderCountryPhoneCode() { return providerCountryPhoneCode; }
    public void setProviderCountryPhoneCode(String providerCountryPhoneCode) { this.providerCountryPhoneCode = providerCountryPhoneCode; }
    public void setProviderLatitude(String providerLatitude) { this.providerLatitude = providerLatitude; }
    public void setProviderLongitude(String providerLongitude) { this.providerLongitude = providerLongitude; }
    public String getCarModel() { return carModel; }
    public void setCarModel(String carModel) { this.carModel = carModel; }
    public String getCarNumber() { return carNumber; }
    public void setCarNumber(String carNumber) { this.carNumber = carNumber; }
    /**
     * The car image is the map pin image URL stored by setMapPinImageUrl.
     */
    public String getCarImage() { return mapPinImageUrl; }
    public void setMapPinImageUrl(String mapPinImageUrl) { this.mapPinImageUrl = mapPinImageUrl; }
    public String getSourceAddress() { return sourceAddress; }
    public void setSourceAddress(String sourceAddress) { this.sourceAddress = sourceAddress; }
    public String getDestinationAddress() { return destinationAddress; }
    public void setDestinationAddress(String destinationAddress) { this.destinationAddress = destinationAddress; }
    /**
     * Source coordinates are held as doubles while the destination ones below are Strings, so
     * callers of the two pairs must convert them differently.
     */
    public double getSourceLatitude() { return sourceLatitude; }
    public void setSourceLatitude(double sourceLatitude) { this.sourceLatitude = sourceLatitude; }
    public double getSourceLongitude() { return sourceLongitude; }
    public void setSourceLongitude(double sourceLongitude) { this.sourceLongitude = sourceLongitude; }
    public String getDestinationLatitude() { return destinationLatitude; }
    public void setDestinationLatitude(String destinationLatitude) { this.destinationLatitude = destinationLatitude; }
    public String getDestinationLongitude() { return destinationLongitude; }
    public void setDestinationLongitude(String destinationLongitude) { this.destinationLongitude = destinationLongitude; }
    public String getServerTime() { return serverTime; }
    public void setServerTime(String serverTime) { this.serverTime = serverTime; }
    public String getTimeZone() { return timeZone; }
    public void setTimeZone(String timeZone) { this.timeZone = timeZone; }
    public void setCurrency(String currency) { this.currency = currency; }
    public int getUnit() { return unit; }
    public void setUnit(int unit) { this.unit = unit; }
    /**
     * Unit and payment mode are plain int codes, and nothing here limits them to a range.
     */
    public int getPaymentMode() { return paymentMode; }
    public void setPaymentMode(int paymentMode) { this.paymentMode = paymentMode; }
    /**
     * isFixedFareTrip reads fixedFare and isTipEnabled reads tip, each set by the setter named
     * after its field.
     */
    public boolean isFixedFareTrip() { return fixedFare; }
    public void setFixedFare(boolean fixedFare) { this.fixedFare = fixedFare; }
    public boolean isTipEnabled() { return tip; }
    public void setTip(boolean tip) { this.tip = tip; }
    public int getTripType() { return tripType; }
    public void setTripType(int tripType) { this.tripType = tripType; }
    /**
     * The fixed total is tripTypeAmount, stored by setTripTypeAmount, and it is kept apart from
     * total.
     */
    public double getFixedTotal() { return tripTypeAmount; }
    public void setTripTypeAmount(double tripTypeAmount) { this.tripTypeAmount = tripTypeAmount; }
    public double getTotal() { return total; }
    public void setTotal(double total) { this.total = total; }
    /**
     * The payment total is totalAfterSurgeFees, not total. The two are stored separately, so
     * setting one leaves the other unchanged.
     */
    public double getPaymentTotal() { return totalAfterSurgeFees; }
    public void setTotalAfterSurgeFees(double totalAfterSurgeFees) { this.totalAfterSurgeFees = totalAfterSurgeFees; }
    /**
     * The promo and referral bonuses read promoPayment and referralPayment, filled by
     * setPromoPayment and setReferralPayment.
     */
    public double getPromoBonus() { return promoPayment; }
    public void setPromoPayment(double promoPayment) { this.promoPayment = promoPayment; }
    public double getReferralBonus() { return referralPayment; }
    public void setReferralPayment(double referralPayment) { this.referralPayment = referralPayment; }
    public void setCancellationFee(double cancellationFee) { this.cancellationFee = cancellationFee; }
    /**
     * The promo state is the int promoUsed, as stored by setPromoUsed.
     */
    public int getPromoState() { return promoUsed; }
    public void setPromoUsed(int promoUsed) { this.promoUsed = promoUsed; }
    public void setWaitingTimeStartAfterMinute(String waitingTimeStartAfterMinute) { this.waitingTimeStartAfterMinute = waitingTimeStartAfterMinute; }
    /**
     * The waiting price and waiting seconds read priceForWaitingTime and totalWaitTime; the
     * seconds getter returns whatever int setTotalWaitTime stored, without conversion.
     */
    public double getWaitingTimePrice() { return priceForWaitingTime; }
    public void setPriceForWaitingTime(double priceForWaitingTime) { this.priceForWaitingTime = priceForWaitingTime; }
    public int getWaitingTimeSeconds() { return totalWaitTime; }
    public void setTotalWaitTime(int totalWaitTime) { this.totalWaitTime = totalWaitTime; }
    /**
     * The estimate and the base price are plain doubles, and no rounding or currency handling
     * happens here.
     */
    public double getEstimatedFare() { return estimatedFare; }
    public void setEstimatedFare(double estimatedFare) { this.estimatedFare = estimatedFare; }
    public void setDistance(double distance) { this.distance = distance; }
    public void setTime(int time) { this.time = time; }
    public double getBasePrice() { return basePrice; }
    public void setBasePrice(double basePrice) { this.basePrice = basePrice; }
    public double getPromoDiscount() { return promoDiscount; }
    public int getIsInvoiceSubmitted() { return isInvoiceSubmitted; }
    public int getPaymentStatus() { return paymentStatus; }
    public void setPaymentStatus(int paymentStatus) { this.paymentStatus = paymentStatus; }
    /** What the trip screen offers: 2, the waiting dialog with its cancel button until a driver accepts; then 1. */
    public int getTripAction() { return providerAccepted == 1 ? 1 : 2; }
    /**
     * The geocode response is kept as one String exactly as given to setGeocodeResponse, with no
     * parsing.
     */
    public String getGeocodeResponse() { return geocodeResponse; }
    public void setGeocodeResponse(String geocodeResponse) { this.geocodeResponse = geocodeResponse; }
}
