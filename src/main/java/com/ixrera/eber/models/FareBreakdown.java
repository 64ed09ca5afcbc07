/*
 * Holds one shared set of fare figures for a trip. getInstance creates the object on first call
 * and hands the same one to every later caller, so a value one screen sets is what the next one
 * reads. Fields are written one by one through setters and read back unchanged; nothing here
 * computes, checks or clears a value. A field no setter has touched keeps its Java default (0,
 * 0.0, false or null), and a value from an earlier trip stays until it is overwritten. Several
 * getters are named differently from their fields and setters, so pair them by the field they
 * touch.
 */
package com.ixrera.eber.models;

/** The invoice of the last trip parsed, shared by the invoice, feedback and history screens. */
public class FareBreakdown {
    /**
     * Null until the first getInstance call; nothing here sets it back to null, so the object and
     * its values outlive any one screen.
     */
    private static FareBreakdown instance;
    private String currency;
    private String invoiceNumber;
    /**
     * Kept as a bare int code and passed through as given; no value is interpreted here.
     */
    private int unit;
    private int paymentMode;
    private int tripType;
    private double tripTypeAmount;
    /**
     * fixedFare and fixedPrice are set separately, so fixedPrice keeps whatever was last stored
     * even while fixedFare is false.
     */
    private boolean fixedFare;
    private double fixedPrice;
    private int minFareUsed;
    /**
     * Written by setPendingPayments and read by getPendingPayment (singular), which returns this
     * int.
     */
    private int pendingPayments;
    private double tax;
    private double basePrice;
    /**
     * An int, unlike the double totalDistance, so a fractional value would need its field, getter
     * and setter changed together.
     */
    private int basePriceDistance;
    private double pricePerUnitDistance;
    /**
     * Written by setPriceForTotalTime but read through getPricePerUnitTime; both touch this one
     * field.
     */
    private double priceForTotalTime;
    private double priceForWaitingTime;
    private double surgeMultiplier;
    /**
     * Read through getUserCityTaxPercent; not to be confused with userTaxFee, which getUserCityTax
     * returns.
     */
    private double userTax;
    /**
     * Same pattern for the provider: getProviderCityTaxPercent reads this field, while
     * getProviderCityTax reads providerTaxFee.
     */
    private double providerTax;
    private double minFare;
    private double distanceCost;
    private double timeCost;
    private double surgeFee;
    /**
     * Set by setReferralPayment and read by getReferralBonus; likewise promoPayment below is read
     * by getPromoBonus.
     */
    private double referralPayment;
    private double promoPayment;
    private double totalDistance;
    /**
     * Like surgeFee, distanceCost and the other amounts, total is stored exactly as given and
     * never derived here from the fields around it, so a setter call is the only way it changes.
     */
    private double total;
    private double totalTime;
    private double totalWaitingTime;
    private double taxFee;
    private double totalAfterTaxFees;
    private double waitingTimeCost;
    /**
     * The payment split fields are independent values; nothing here checks that wallet, card, cash
     * and remaining amounts add up to total.
     */
    private double walletPayment;
    private double remainingPayment;
    private double cardPayment;
    private double cashPayment;
    private double tipAmount;
    private double tollAmount;
    /**
     * The four fee fields below are read through getters named Tax rather than Fee:
     * getUserMiscellaneousTax, getUserCityTax, getProviderMiscellaneousTax and getProviderCityTax.
     */
    private double userMiscellaneousFee;
    private double userTaxFee;
    private double providerMiscellaneousFee;
    private double providerTaxFee;

    /**
     * Creates the instance only when the field is still null and returns that same object on every
     * later call; no field is set here, so a fresh instance starts with all defaults.
     */
    public static FareBreakdown getInstance() {
        if (instance == null) {
            instance = new FareBreakdown();
        }
        return instance;
    }

    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public String getInvoiceNumber() { return invoiceNumber; }
    public void setInvoiceNumber(String invoiceNumber) { this.invoiceNumber = invoiceNumber; }
    public int getUnit() { return unit; }
    public void setUnit(int unit) { this.unit = unit; }
    public int getPaymentMode() { return paymentMode; }
    public void setPaymentMode(int paymentMode) { this.paymentMode = paymentMode; }
    public int getTripType() { return tripType; }
    public void setTripType(int tripType) { this.tripType = tripType; }
    public double getTripTypeAmount() { return tripTypeAmount; }
    public void setTripTypeAmount(double tripTypeAmount) { this.tripTypeAmount = tripTypeAmount; }
    public boolean isFixedFare() { return fixedFare; }
    public void setFixedFare(boolean fixedFare) { this.fixedFare = fixedFare; }
    public double getFixedPrice() { return fixedPrice; }
    public void setFixedPrice(double fixedPrice) { this.fixedPrice = fixedPrice; }
    public int getMinFareUsed() { return minFareUsed; }
    public void setMinFareUsed(int minFareUsed) { this.minFareUsed = minFareUsed; }
    public int getPendingPayment() { return pendingPayments; }
    public void setPendingPayments(int pendingPayments) { this.pendingPayments = pendingPayments; }
    public double getTax() { return tax; }
    public void setTax(double tax) { this.tax = tax; }
    public double getBasePrice() { return basePrice; }
    public void setBasePrice(double basePrice) { this.basePrice = basePrice; }
    public int getBasePriceDistance() { return basePriceDistance; }
    public void setBasePriceDistance(int basePriceDistance) { this.basePriceDistance = basePriceDistance; }
    public double getPricePerUnitDistance() { return pricePerUnitDistance; }
    public void setPricePerUnitDistance(double pricePerUnitDistance) { this.pricePerUnitDistance = pricePerUnitDistance; }
    public double getPricePerUnitTime() { return priceForTotalTime; }
    public void setPriceForTotalTime(double priceForTotalTime) { this.priceForTotalTime = priceForTotalTime; }
    public double getPriceForWaitingTime() { return priceForWaitingTime; }
    public void setPriceForWaitingTime(double priceForWaitingTime) { this.priceForWaitingTime = priceForWaitingTime; }
    public double getSurgeMultiplier() { return surgeMultiplier; }
    public void setSurgeMultiplier(double surgeMultiplier) { this.surgeMultiplier = surgeMultiplier; }
    public double getUserCityTaxPercent() { return userTax; }
    public void setUserTax(double userTax) { this.userTax = userTax; }
    public double getProviderCityTaxPercent() { return providerTax; }
    public void setProviderTax(double providerTax) { this.providerTax = providerTax; }
    public double getMinFare() { return minFare; }
    public void setMinFare(double minFare) { this.minFare = minFare; }
    public double getDistanceCost() { return distanceCost; }
    public void setDistanceCost(double distanceCost) { this.distanceCost = distanceCost; }
    public double getTimeCost() { return timeCost; }
    public void setTimeCost(double timeCost) { this.timeCost = timeCost; }
    public double getSurgeFee() { return surgeFee; }
    public void setSurgeFee(double surgeFee) { this.surgeFee = surgeFee; }
    public double getReferralBonus() { return referralPayment; }
    public void setReferralPayment(double referralPayment) { this.referralPayment = referralPayment; }
    public double getPromoBonus() { return promoPayment; }
    public void setPromoPayment(double promoPayment) { this.promoPayment = promoPayment; }
    public double getTotalDistance() { return totalDistance; }
    public void setTotalDistance(double totalDistance) { this.totalDistance = totalDistance; }
    public double getTotal() { return total; }
    public void setTotal(double total) { this.total = total; }
    public double getTotalTime() { return totalTime; }
    public void setTotalTime(double totalTime) { this.totalTime = totalTime; }
    public void setTotalWaitingTime(double totalWaitingTime) { this.totalWaitingTime = totalWaitingTime; }
    public double getTaxFee() { return taxFee; }
    public void setTaxFee(double taxFee) { this.taxFee = taxFee; }
    public void setTotalAfterTaxFees(double totalAfterTaxFees) { this.totalAfterTaxFees = totalAfterTaxFees; }
    public double getWaitingTimeCost() { return waitingTimeCost; }
    public void setWaitingTimeCost(double waitingTimeCost) { this.waitingTimeCost = waitingTimeCost; }
    public double getWalletPayment() { return walletPayment; }
    public void setWalletPayment(double walletPayment) { this.walletPayment = walletPayment; }
    public double getRemainingPayment() { return remainingPayment; }
    public void setRemainingPayment(double remainingPayment) { this.remainingPayment = remainingPayment; }
    public double getCardPayment() { return cardPayment; }
    public void setCardPayment(double cardPayment) { this.cardPayment = cardPayment; }
    public double getCashPayment() { return cashPayment; }
    public void setCashPayment(double cashPayment) { this.cashPayment = cashPayment; }
    public double getTipAmount() { return tipAmount; }
    public void setTipAmount(double tipAmount) { this.tipAmount = tipAmount; }
    public double getTollAmount() { return tollAmount; }
    public void setTollAmount(double tollAmount) { this.tollAmount = tollAmount; }
    public double getUserMiscellaneousTax() { return userMiscellaneousFee; }
    public void setUserMiscellaneousFee(double userMiscellaneousFee) { this.userMiscellaneousFee = userMiscellaneousFee; }
    public double getUserCityTax() { return userTaxFee; }
    public void setUserTaxFee(double userTaxFee) { this.userTaxFee = userTaxFee; }
    public double getProviderMiscellaneousTax() { return providerMiscellaneousFee; }
    public void setProviderMiscellaneousFee(double providerMiscellaneousFee) { this.providerMiscellaneousFee = providerMiscellaneousFee; }
    public double getProviderCityTax() { return providerTaxFee; }
    public void setProviderTaxFee(double providerTaxFee) { this.providerTaxFee = providerTaxFee; }
}
