/*
 * Plain holder for a country's name, phone code and phone number length bounds, with no checks of
 * its own.
 */
package com.ixrera.eber.models;

/** A country with its phone code and the allowed phone number lengths. */
public class Country {
    private String countryPhoneCode;
    private String countryName;
    private int phoneNumberLength;
    private int phoneNumberMinLength;

    public String getCountryPhoneCode() { return countryPhoneCode; }
    public void setCountryPhoneCode(String countryPhoneCode) { this.countryPhoneCode = countryPhoneCode; }
    public String getCountryName() { return countryName; }
    public void setCountryName(String countryName) { this.countryName = countryName; }
    /**
     * The maximum length is the field filled by setPhoneNumberLength. Storing min 8 and max 10
     * makes the getters return 8 and 10, and nothing here stops min from exceeding max.
     */
    public int getPhoneNumberMaxLength() { return phoneNumberLength; }
    public void setPhoneNumberLength(int phoneNumberLength) { this.phoneNumberLength = phoneNumberLength; }
    public int getPhoneNumberMinLength() { return phoneNumberMinLength; }
    public void setPhoneNumberMinLength(int phoneNumberMinLength) { this.phoneNumberMinLength = phoneNumberMinLength; }
}
