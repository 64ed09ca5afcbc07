// Stands in for Stripe's Card: the card's details with the checks of number, expiry and CVC.
package com.stripe.android.model;

import java.util.Calendar;

public class Card {

    private static final String AMERICAN_EXPRESS = "American Express";
    private static final String DINERS_CLUB = "Diners Club";

    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;
    private String currency;
    private String country;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number == null ? null : number.replaceAll("[\\s-]", "");
        this.expMonth = expMonth;
        this.expYear = expYear == null || expYear >= 100 ? expYear : expYear + 2000;
        this.cvc = cvc == null ? null : cvc.trim();
    }

    public boolean validateCard() {
        return validateNumber() && validateExpiryDate() && validateCVC();
    }

    public boolean validateNumber() {
        if (number == null || !number.matches("\\d+")) {
            return false;
        }
        String brand = brand();
        int length = AMERICAN_EXPRESS.equals(brand) ? 15 : DINERS_CLUB.equals(brand) ? 14 : 16;
        return number.length() == length && passesLuhn();
    }

    public boolean validateExpiryDate() {
        if (expMonth == null || expYear == null || expMonth < 1 || expMonth > 12) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        return expYear > year || (expYear == year && expMonth >= now.get(Calendar.MONTH) + 1);
    }

    public boolean validateCVC() {
        if (cvc == null || !cvc.matches("\\d{3,4}")) {
            return false;
        }
        String brand = brand();
        if (AMERICAN_EXPRESS.equals(brand)) {
            return cvc.length() == 4;
        }
        return brand == null || cvc.length() == 3;
    }

    private String brand() {
        if (number == null) {
            return null;
        }
        if (number.matches("4\\d*")) {
            return "Visa";
        }
        if (number.matches("3[47]\\d*")) {
            return AMERICAN_EXPRESS;
        }
        if (number.matches("(6011|65)\\d*")) {
            return "Discover";
        }
        if (number.matches("35\\d*")) {
            return "JCB";
        }
        if (number.matches("(30[0-5]|36|38)\\d*")) {
            return DINERS_CLUB;
        }
        if (number.matches("(5[1-5]|222[1-9]|22[3-9]\\d|2[3-6]\\d\\d|27[01]\\d|2720)\\d*")) {
            return "MasterCard";
        }
        return null;
    }

    private boolean passesLuhn() {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    public String getLast4() {
        return number == null || number.length() < 4 ? null : number.substring(number.length() - 4);
    }

    /**
     * Currency and country have no setter here, so they are always null; the library's Card lets
     * both be set.
     */
    public String getCurrency() {
        return currency;
    }

    public String getCountry() {
        return country;
    }
}
