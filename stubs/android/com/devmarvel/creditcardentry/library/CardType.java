// Stand-in for CreditCardEntry's CardType: the card brand told from the number's prefix.
package com.devmarvel.creditcardentry.library;

public enum CardType {
    VISA, MASTERCARD, AMEX, DISCOVER, INVALID;

    /** Brand of a card number given as digits only. */
    static CardType of(String digits) {
        if (digits.startsWith("4")) {
            return VISA;
        }
        if (digits.startsWith("34") || digits.startsWith("37")) {
            return AMEX;
        }
        if (digits.startsWith("6011") || digits.startsWith("65")) {
            return DISCOVER;
        }
        if (digits.matches("\\d{2}.*")) {
            int two = Integer.parseInt(digits.substring(0, 2));
            if (two >= 51 && two <= 55) {
                return MASTERCARD;
            }
        }
        if (digits.matches("\\d{4}.*")) {
            int four = Integer.parseInt(digits.substring(0, 4));
            if (four >= 2221 && four <= 2720) {
                return MASTERCARD;
            }
        }
        return INVALID;
    }
}
