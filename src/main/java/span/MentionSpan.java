package span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.style.ReplacementSpan;

/**
 * Draws an "@name" of the chat input as a rounded chip: text in textColor on backgroundColor,
 * with corners of the given radius (px).
 */
public class MentionSpan extends ReplacementSpan {
    private int backgroundColor;
    private int textColor;
    private int cornerRadius;
    private int textStyle = Typeface.NORMAL;
    private int padding;

    public MentionSpan(int backgroundColor, int textColor, int cornerRadius) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.cornerRadius = cornerRadius;
    }

    /**
     * A Typeface style, e.g. 1 = Typeface.BOLD.
     */
    public void setTextStyle(int textStyle) {
        this.textStyle = textStyle;
    }

    /**
     * Space in px left and right of the text inside the chip.
     */
    public void setPadding(int padding) {
        this.padding = padding;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Typeface old = paint.getTypeface();
        // getSize and draw must measure with the same typeface, or the chip and the space laid out
        // for it differ in width.
        paint.setTypeface(Typeface.create(old, textStyle));
        // Example: text measuring 40.4 px with padding 6 reserves 40 + 12 = 52 px.
        int width = Math.round(paint.measureText(text, start, end)) + 2 * padding;
        // The paint is shared with the rest of the line, so its typeface is restored.
        paint.setTypeface(old);
        if (fm != null) {
            // fm gets the paint's own metrics, so the chip leaves the line height as plain text
            // would.
            paint.getFontMetricsInt(fm);
        }
        return width;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int oldColor = paint.getColor();
        Typeface old = paint.getTypeface();
        paint.setTypeface(Typeface.create(old, textStyle));
        float width = paint.measureText(text, start, end) + 2 * padding;
        paint.setColor(backgroundColor);
        // The chip spans the line from top to bottom.
        canvas.drawRoundRect(new RectF(x, top, x + width, bottom), cornerRadius, cornerRadius, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x + padding, y, paint);
        paint.setColor(oldColor);
        paint.setTypeface(old);
    }
}
