/*
 * A text span that applies exactly one of a colour or a typeface, depending on which constructor
 * was used.
 */
package nornerio.android.app.view;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/** Draws a field's error text in the app's error colour or typeface. */
public class ErrorSpan extends MetricAffectingSpan {
    /**
     * Boxed so that null can mean no colour was given.
     */
    private final Integer color;
    private final Typeface typeface;

    public ErrorSpan(int color) {
        this.color = color;
        this.typeface = null;
    }

    public ErrorSpan(Typeface typeface) {
        this.color = null;
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // The typeface is applied when drawing as well as when measuring, so drawn glyphs match
        // the measured widths.
        updateMeasureState(paint);
        if (color != null) {
            paint.setColor(color);
        }
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
    }
}
