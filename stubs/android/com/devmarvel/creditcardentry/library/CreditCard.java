// Stand-in for CreditCardEntry's CreditCard: the values read from a CreditCardForm.
package com.devmarvel.creditcardentry.library;

public class CreditCard {

    private final String cardNumber;
    private final Integer expMonth;
    private final Integer expYear;
    private final String securityCode;
    private final CardType cardType;

    CreditCard(String cardNumber, Integer expMonth, Integer expYear, String securityCode, CardType cardType) {
        this.cardNumber = cardNumber;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.securityCode = securityCode;
        this.cardType = cardType;
    }

    /** The number as typed (may hold spaces). */
    public String getCardNumber() {
        return cardNumber;
    }

    /** Month 1-12, or null if the expiry isn't MM/YY. */
    public Integer getExpMonth() {
        return expMonth;
    }

    /** Two-digit year, or null if the expiry isn't MM/YY. */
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
