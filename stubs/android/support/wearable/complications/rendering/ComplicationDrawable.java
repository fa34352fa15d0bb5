/*
 * Stand-in for the Wear support library's ComplicationDrawable (not served): a plain drawable, not
 * the library's renderer. It draws the complication's text centred in its bounds, in the text colour
 * and typeface of the current mode; the title, icon and range styles are taken and not drawn.
 */
package android.support.wearable.complications.rendering;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.wearable.complications.ComplicationData;
import android.graphics.drawable.Drawable;

public class ComplicationDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ComplicationData data;
    private boolean inAmbientMode;
    private Typeface typefaceActive;
    private Typeface typefaceAmbient;
    private int textColorActive = Color.WHITE;
    private int textColorAmbient = Color.WHITE;

    public ComplicationDrawable() {
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setContext(Context context) {
    }

    public void setComplicationData(ComplicationData data) {
        this.data = data;
    }

    public void setInAmbientMode(boolean inAmbientMode) {
        this.inAmbientMode = inAmbientMode;
    }

    public void setTextTypefaceActive(Typeface typeface) {
        typefaceActive = typeface;
    }

    public void setTextTypefaceAmbient(Typeface typeface) {
        typefaceAmbient = typeface;
    }

    public void setTextColorActive(int color) {
        textColorActive = color;
    }

    public void setTextColorAmbient(int color) {
        textColorAmbient = color;
    }

    public void setTitleTypefaceActive(Typeface typeface) {
    }

    public void setTitleTypefaceAmbient(Typeface typeface) {
    }

    public void setTitleColorActive(int color) {
    }

    public void setTitleColorAmbient(int color) {
    }

    public void setIconColorActive(int color) {
    }

    public void setIconColorAmbient(int color) {
    }

    public void setRangedValuePrimaryColorActive(int color) {
    }

    public void setRangedValuePrimaryColorAmbient(int color) {
    }

    /**
     * Low-bit ambient and burn-in protection are ignored in this stub, so ambient drawing keeps
     * anti-aliasing and everything else unchanged; the library's drawable changes its ambient
     * rendering for both.
     */
    public void setLowBitAmbient(boolean lowBitAmbient) {
    }

    public void setBurnInProtection(boolean burnInProtection) {
    }

    public void draw(Canvas canvas, long currentTimeMillis) {
        Rect bounds = getBounds();
        if (data == null || data.getText() == null || bounds.isEmpty() || !data.isActive(currentTimeMillis)) {
            return;
        }
        paint.setColor(inAmbientMode ? textColorAmbient : textColorActive);
        paint.setTypeface(inAmbientMode ? typefaceAmbient : typefaceActive);
        paint.setTextSize(bounds.height() / 2f);
        float baseline = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(data.getText().toString(), bounds.exactCenterX(), baseline, paint);
    }

    @Override
    public void draw(Canvas canvas) {
        draw(canvas, System.currentTimeMillis());
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
