// Stand-in for the CreditCardEntry library (com.devmarvel.creditcardentry.library), which no
// registry here serves.
package com.devmarvel.creditcardentry.library;

/**
 * A snapshot of what a {@link CreditCardForm} holds. Month and year are null when the expiry
 * does not read as MM/YY; the year is the full year, so "03/27" gives 3 and 2027.
 */
public class CreditCard {

    private final String cardNumber;
    private final Integer expMonth;
    private final Integer expYear;
    private final String securityCode;
    private final CardType cardType;

    CreditCard(String cardNumber, Integer expMonth, Integer expYear, String securityCode) {
        this.cardNumber = cardNumber;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.securityCode = securityCode;
        this.cardType = CardType.fromNumber(cardNumber);
    }

    /** The digits of the number, with spaces and dashes dropped. */
    public String getCardNumber() {
        return cardNumber;
    }

    public Integer getExpMonth() {
        return expMonth;
    }

    public Integer getExpYear() {
        return expYear;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public CardType getCardType() {
        return cardType;
    }
}
