// Stand-in for CreditCardEntry's CreditCardForm: a small card form with number, expiry (MM/YY) and
// security code fields. The card is valid when its number passes the Luhn check and its expiry
// is not in the past.
package com.devmarvel.creditcardentry.library;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreditCardForm extends LinearLayout {

    private static final Pattern EXPIRY = Pattern.compile("\\s*(\\d{1,2})\\s*/\\s*(\\d{2})\\s*");

    private final EditText numberField;
    private final EditText expiryField;
    private final EditText securityCodeField;

    public CreditCardForm(Context context) {
        this(context, null);
    }

    public CreditCardForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        numberField = field(context, "Card number", InputType.TYPE_CLASS_NUMBER);
        expiryField = field(context, "MM/YY", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        securityCodeField = field(context, "CVV", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    private EditText field(Context context, String hint, int inputType) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return field;
    }

    public CreditCard getCreditCard() {
        String number = numberField.getText().toString();
        Integer month = null;
        Integer year = null;
        Matcher m = EXPIRY.matcher(expiryField.getText().toString());
        if (m.matches()) {
            int mm = Integer.parseInt(m.group(1));
            if (mm >= 1 && mm <= 12) {
                month = mm;
                year = Integer.parseInt(m.group(2));
            }
        }
        return new CreditCard(number, month, year, securityCodeField.getText().toString(),
                CardType.of(digits(number)));
    }

    public boolean isCreditCardValid() {
        CreditCard card = getCreditCard();
        return luhn(digits(card.getCardNumber())) && card.getExpMonth() != null
                && !expired(card.getExpMonth(), 2000 + card.getExpYear());
    }

    private static String digits(String number) {
        return number.replaceAll("[\\s-]", "");
    }

    private static boolean luhn(String digits) {
        if (!digits.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        boolean twice = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (twice) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            twice = !twice;
        }
        return sum % 10 == 0;
    }

    /** A card is good through the last day of its expiry month. */
    private static boolean expired(int month, int year) {
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        int thisMonth = now.get(Calendar.MONTH) + 1;
        return year < thisYear || (year == thisYear && month < thisMonth);
    }
}
