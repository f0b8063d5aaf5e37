// Stand-in for the CreditCardEntry library (com.devmarvel.creditcardentry.library), which no
// registry here serves.
package com.devmarvel.creditcardentry.library;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A card entry form: the number (with its brand shown beside it), the expiry as MM/YY and the
 * security code.
 */
public class CreditCardForm extends LinearLayout {

    private static final Pattern EXPIRY = Pattern.compile("\\s*(\\d{1,2})\\s*/\\s*(\\d{2})\\s*");

    private final EditText cardNumberText;
    private final TextView cardTypeText;
    private final EditText expDateText;
    private final EditText securityCodeText;

    public CreditCardForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout numberRow = new LinearLayout(context);
        cardNumberText = new EditText(context);
        cardNumberText.setHint("Card number");
        cardNumberText.setInputType(InputType.TYPE_CLASS_NUMBER);
        cardTypeText = new TextView(context);
        numberRow.addView(cardNumberText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        numberRow.addView(cardTypeText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout detailRow = new LinearLayout(context);
        expDateText = new EditText(context);
        expDateText.setHint("MM/YY");
        expDateText.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        securityCodeText = new EditText(context);
        securityCodeText.setHint("CVV");
        securityCodeText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        detailRow.addView(expDateText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        detailRow.addView(securityCodeText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        addView(numberRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(detailRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        cardNumberText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                CardType type = CardType.fromNumber(digits(s.toString()));
                cardTypeText.setText(type == CardType.INVALID ? "" : type.friendlyName);
            }
        });
    }

    /**
     * Fills the number. With nextField true the focus moves on to the expiry.
     */
    public void setCardNumber(String cardNumber, boolean nextField) {
        cardNumberText.setText(cardNumber);
        if (nextField) expDateText.requestFocus();
    }

    /**
     * Fills the expiry, written MM/YY. With nextField true the focus moves on to the code.
     */
    public void setExpDate(String expDate, boolean nextField) {
        expDateText.setText(expDate);
        if (nextField) securityCodeText.requestFocus();
    }

    /**
     * Fills the security code. It is the last field, so nextField has nowhere to go.
     */
    public void setSecurityCode(String securityCode, boolean nextField) {
        securityCodeText.setText(securityCode);
    }

    public CreditCard getCreditCard() {
        Integer month = null;
        Integer year = null;
        Matcher m = EXPIRY.matcher(expDateText.getText().toString());
        if (m.matches()) {
            month = Integer.parseInt(m.group(1));
            year = 2000 + Integer.parseInt(m.group(2));
        }
        return new CreditCard(digits(cardNumberText.getText().toString()), month, year,
                securityCodeText.getText().toString().trim());
    }

    /**
     * True when the number is of a known brand, of a length that brand allows and passes the
     * Luhn check; the expiry is a real month not yet past; and the code has the brand's length
     * (4 digits for AMEX, 3 for the others).
     */
    public boolean isCreditCardValid() {
        CreditCard card = getCreditCard();
        CardType type = card.getCardType();
        String number = card.getCardNumber();
        if (type == CardType.INVALID || !type.allowsLength(number.length()) || !passesLuhn(number)) {
            return false;
        }

        Integer month = card.getExpMonth();
        Integer year = card.getExpYear();
        if (month == null || year == null || month < 1 || month > 12) return false;
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        int thisMonth = now.get(Calendar.MONTH) + 1;
        if (year < thisYear || (year == thisYear && month < thisMonth)) return false;

        String code = card.getSecurityCode();
        return code.length() == type.securityCodeLength && code.matches("\\d+");
    }

    private static String digits(String text) {
        return text.replaceAll("[\\s-]", "");
    }

    /**
     * From the rightmost digit, every second digit is doubled (less 9 when over 9); the sum of
     * all digits must then be a multiple of 10.
     */
    private static boolean passesLuhn(String number) {
        if (!number.matches("\\d+")) return false;
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int d = number.charAt(i) - '0';
            if (doubled) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
