/*
 * Plain holder for one document's id, picture and name, the flags saying whether an expiry date
 * and an id number are needed, and those values once entered.
 */
package com.ixrera.eber.models;

/** A document the user uploads, with its optional expiry date and id number. */
public class Document {
    private String id;
    private String documentPicture;
    private String name;
    private int uploaded;
    private boolean hasExpiredDate;
    private boolean hasUniqueCode;
    private int option;
    private String uniqueCode;
    private String expiredDate;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getDocumentPicture() { return documentPicture; }
    public void setDocumentPicture(String documentPicture) { this.documentPicture = documentPicture; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void setUploaded(int uploaded) { this.uploaded = uploaded; }
    /**
     * isExpiryDateRequired reads hasExpiredDate and isIdNumberRequired reads hasUniqueCode; both
     * are false until set.
     */
    public boolean isExpiryDateRequired() { return hasExpiredDate; }
    public void setHasExpiredDate(boolean hasExpiredDate) { this.hasExpiredDate = hasExpiredDate; }
    public boolean isIdNumberRequired() { return hasUniqueCode; }
    public void setHasUniqueCode(boolean hasUniqueCode) { this.hasUniqueCode = hasUniqueCode; }
    public int getOption() { return option; }
    public void setOption(int option) { this.option = option; }
    /**
     * The id number itself is uniqueCode. The flag only says whether it is needed, and nothing
     * here checks that it is present.
     */
    public String getUniqueCode() { return uniqueCode; }
    public void setUniqueCode(String uniqueCode) { this.uniqueCode = uniqueCode; }
    /**
     * The expiry date is a String stored as given, so no date format is enforced.
     */
    public String getExpiryDate() { return expiredDate; }
    public void setExpiredDate(String expiredDate) { this.expiredDate = expiredDate; }
}
