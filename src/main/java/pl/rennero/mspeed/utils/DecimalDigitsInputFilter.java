package pl.rennero.mspeed.utils;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/*
 * Keeps the text a money amount: digits, at most one decimal
 * separator (',' or '.') and at most two decimal places.
 * */
public class DecimalDigitsInputFilter implements InputFilter {

    private static final int DECIMAL_DIGITS = 2;

    private final Pattern mPattern;

    public DecimalDigitsInputFilter() {
        // For example, "12", "12,", ".5", "12.34" and "" match; "12.345" and "1.2.3" do not.
        mPattern = Pattern.compile("[0-9]*([.,][0-9]{0," + DECIMAL_DIGITS + "})?");
    }

    /*
     * Checks the text as it would be after the change; null accepts the change,
     * otherwise the replaced part of dest is returned, so that nothing changes
     * ("" when text is only being inserted).
     * */
    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {

        /* deleting is always allowed */
        if (start == end) {
            return null;
        }

        // For example, dest "12.3" with "4" inserted at the end gives "12.34", which is accepted.
        // A further "5" would give "12.345", which is rejected.
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());

        if (mPattern.matcher(result).matches()) {
            return null;
        }
        return dest.subSequence(dstart, dend);
    }
}
