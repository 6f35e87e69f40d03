package filter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets an edit only when the whole text after it is empty or a number from min to max, e.g. the
 * score field of EvaluateDialog (1 to 10).
 */
public class RangeInputFilter implements InputFilter {
    private int min;
    private int max;

    public RangeInputFilter(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // This builds the text as it would be after the edit. For example, dest "1" with "0" typed
        // at the end gives "10", and that whole value is checked against the range.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        // Empty text is let through so the field can be cleared, even when min is above 0.
        if (result.length() == 0) {
            return null;
        }
        try {
            // Letters, a lone "-" or a number too large for int throw here and fall through to
            // rejection.
            int value = Integer.parseInt(result);
            if (value >= min && value <= max) {
                return null;
            }
        } catch (NumberFormatException e) {
        }
        // Drops the edit and keeps the old text.
        return "";
    }
}
