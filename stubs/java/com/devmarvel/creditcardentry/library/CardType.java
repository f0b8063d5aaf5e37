// Stand-in for the CreditCardEntry library (com.devmarvel.creditcardentry.library), which no
// registry here serves.
package com.devmarvel.creditcardentry.library;

/**
 * Card brands told apart by the number's prefix, with the lengths each allows.
 */
public enum CardType {
    VISA("Visa", 3, 13, 16, 19),
    MASTERCARD("MasterCard", 3, 16),
    AMEX("American Express", 4, 15),
    DISCOVER("Discover", 3, 16, 19),
    INVALID("Unknown", 3);

    public final String friendlyName;
    final int securityCodeLength;
    private final int[] numberLengths;

    CardType(String friendlyName, int securityCodeLength, int... numberLengths) {
        this.friendlyName = friendlyName;
        this.securityCodeLength = securityCodeLength;
        this.numberLengths = numberLengths;
    }

    boolean allowsLength(int length) {
        for (int allowed : numberLengths) {
            if (allowed == length) return true;
        }
        return false;
    }

    /**
     * The brand for a string of digits, from its leading digits. For example "4111..." is VISA,
     * "5500..." and "2221..." are MASTERCARD, "34..." and "37..." AMEX, "6011..." and "65..."
     * DISCOVER. Anything else, including an empty string or one with a non-digit, is INVALID.
     */
    static CardType fromNumber(String digits) {
        if (!digits.matches("\\d+")) return INVALID;
        if (digits.startsWith("4")) return VISA;
        if (digits.startsWith("34") || digits.startsWith("37")) return AMEX;
        if (digits.startsWith("6011") || digits.startsWith("65")) return DISCOVER;
        int two = prefix(digits, 2);
        int three = prefix(digits, 3);
        int four = prefix(digits, 4);
        if (two >= 51 && two <= 55) return MASTERCARD;
        if (four >= 2221 && four <= 2720) return MASTERCARD;
        if (three >= 644 && three <= 649) return DISCOVER;
        return INVALID;
    }

    private static int prefix(String digits, int length) {
        return digits.length() >= length ? Integer.parseInt(digits.substring(0, length)) : -1;
    }
}
