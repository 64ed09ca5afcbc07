/*
 * Holds one saved card's fields as set by setters. getCardNumber returns the lastFour value, not a
 * full number, and getSelected returns the isDefault int as given.
 */
package com.ixrera.eber.models;

/** A saved payment card; only its last four digits are kept. */
public class PaymentCard {
    private String id;
    private String cardType;
    private String lastFour;
    private String createdAt;
    private String updatedAt;
    private String paymentToken;
    private String customerId;
    /**
     * An int flag read back through getSelected; no value range is checked here.
     */
    private int isDefault;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public void setCardType(String cardType) { this.cardType = cardType; }
    public String getCardNumber() { return lastFour; }
    public void setLastFour(String lastFour) { this.lastFour = lastFour; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }
    public void setPaymentToken(String paymentToken) { this.paymentToken = paymentToken; }
    public void setCustomerId(String customerId) { this.customerId = customerId; }
    public int getSelected() { return isDefault; }
    public void setIsDefault(int isDefault) { this.isDefault = isDefault; }
}
