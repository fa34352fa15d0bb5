package midetia.underwaterwatchface.livefishwatchfaces;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Draws up to four shortcut labels along arcs near the corners of a square, round-face canvas: two
 * across the top and two across the bottom. Each label comes from a slot index (see getAppLabel).
 */
public final class FishCurveTextView extends AppCompatTextView {
    public TextPaint paint;
    public int topLeftIndex = 1;
    public int topRightIndex = 2;
    public int bottomLeftIndex = 3;
    public int bottomRightIndex = 4;
    public SharedPreferences prefs;

    public final int getBottomLeft() {
        return this.bottomLeftIndex;
    }

    public final void setBottomLeft(int bottomLeft) {
        this.bottomLeftIndex = bottomLeft;
    }

    public final int getBottomRight() {
        return this.bottomRightIndex;
    }

    public final void setBottomRight(int bottomRight) {
        this.bottomRightIndex = bottomRight;
    }

    public final int getTopLeft() {
        return this.topLeftIndex;
    }

    public final void setTopLeft(int topLeft) {
        this.topLeftIndex = topLeft;
    }

    public final int getTopRight() {
        return this.topRightIndex;
    }

    public final void setTopRight(int topRight) {
        this.topRightIndex = topRight;
    }

    /**
     * Unlike the plain setters above, the short setters also call invalidate(), so the face
     * redraws with the new label.
     */
    public final void setTR(int index) {
        this.topRightIndex = index;
        invalidate();
    }

    public final void setBL(int index) {
        this.bottomLeftIndex = index;
        invalidate();
    }

    public final void setBR(int index) {
        this.bottomRightIndex = index;
        invalidate();
    }

    public final void setTL(int index) {
        this.topLeftIndex = index;
        invalidate();
    }

    public FishCurveTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Preferences come from a file named after the app_name string, in mode 0 (private).
        // onDraw reads the layout flags from it on every frame.
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.app_name), 0);
        this.prefs = sharedPreferences;
        sharedPreferences.edit();
        // Flag 1 is ANTI_ALIAS_FLAG, and color -1 is opaque white. The text size is copied once
        // from the view, so a later setTextSize on the view does not change the labels.
        this.paint = new TextPaint(1);
        TextPaint textPaint = this.paint;
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        TextPaint textPaint2 = this.paint;
        textPaint2.setColor(-1);
        TextPaint textPaint3 = this.paint;
        textPaint3.setTextSize(getTextSize());
        TextPaint textPaint4 = this.paint;
        textPaint4.setTypeface(Typeface.createFromAsset(context.getAssets(), "poetsen_one_regular.ttf"));
        TextPaint textPaint5 = this.paint;
        textPaint5.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public final void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Log.e("check", " onDraw");
        float width = (float) canvas.getWidth();
        float width2 = ((float) canvas.getWidth()) / 2.0f;
        float height = ((float) canvas.getHeight()) / 2.0f;
        Path path = new Path();
        // Both ovals use the width for their height, so the arcs assume a square canvas. Angles
        // run clockwise from 3 o'clock, so 200..240 is upper-left and 290..330 is upper-right. For
        // a width of 400, the oval spans 30..370, a radius of 170.
        path.addArc(new RectF(30.0f, 30.0f, width - 30.0f, width - 30.0f), 200.0f, 40.0f);
        Path path2 = new Path();
        path2.addArc(new RectF(30.0f, 30.0f, width - 30.0f, width - 30.0f), 290.0f, 40.0f);
        Path path3 = new Path();
        // These two arcs use a negative sweep and are drawn under the 180-degree rotation below.
        // That places path3 at 120..160 (lower-left) and path4 at 30..70 (lower-right), reading
        // left to right. The 12 inset gives them a larger radius than the top arcs, 188 at width
        // 400.
        path3.addArc(new RectF(12.0f, 12.0f, width - 12.0f, width - 12.0f), -20.0f, -40.0f);
        Path path4 = new Path();
        path4.addArc(new RectF(12.0f, 12.0f, width - 12.0f, width - 12.0f), -110.0f, -40.0f);
        SharedPreferences sharedPreferences = this.prefs;
        // In analog mode all four slots are drawn. In digital mode, is_bottom 2 draws only the top
        // pair, 0 only the bottom pair, 1 both, and any other value none.
        boolean isDig = sharedPreferences.getBoolean("watch_type_digital", false);
        if (isDig) {
            SharedPreferences sharedPreferences2 = this.prefs;
            boolean showLabels = true;
            if (sharedPreferences2.getInt("is_bottom", 0) != 2) {
                showLabels = false;
            }
            if (showLabels) {
                // Index 0 means the slot is empty and is skipped, as is any negative index.
                if (this.topLeftIndex > 0) {
                    String appLabel = getAppLabel(this.topLeftIndex);
                    TextPaint textPaint = this.paint;
                    canvas.drawTextOnPath(appLabel, path, 0.0f, 0.0f, textPaint);
                }
                if (this.topRightIndex > 0) {
                    String appLabel2 = getAppLabel(this.topRightIndex);
                    TextPaint textPaint2 = this.paint;
                    canvas.drawTextOnPath(appLabel2, path2, 0.0f, 0.0f, textPaint2);
                }
            }
        }
        if (isDig) {
            SharedPreferences sharedPreferences3 = this.prefs;
            boolean showLabels2 = true;
            if (sharedPreferences3.getInt("is_bottom", 0) != 1) {
                showLabels2 = false;
            }
            if (showLabels2) {
                if (this.topLeftIndex > 0) {
                    String appLabel3 = getAppLabel(this.topLeftIndex);
                    TextPaint textPaint3 = this.paint;
                    canvas.drawTextOnPath(appLabel3, path, 0.0f, 0.0f, textPaint3);
                }
                if (this.topRightIndex > 0) {
                    String appLabel4 = getAppLabel(this.topRightIndex);
                    TextPaint textPaint4 = this.paint;
                    canvas.drawTextOnPath(appLabel4, path2, 0.0f, 0.0f, textPaint4);
                }
            }
        }
        if (!isDig) {
            if (this.topLeftIndex > 0) {
                String appLabel5 = getAppLabel(this.topLeftIndex);
                TextPaint textPaint5 = this.paint;
                canvas.drawTextOnPath(appLabel5, path, 0.0f, 0.0f, textPaint5);
            }
            if (this.topRightIndex > 0) {
                String appLabel6 = getAppLabel(this.topRightIndex);
                TextPaint textPaint6 = this.paint;
                canvas.drawTextOnPath(appLabel6, path2, 0.0f, 0.0f, textPaint6);
            }
        }
        // The rotation flips the bottom labels upright about the canvas center. restore() undoes
        // it so later drawing is unaffected.
        canvas.save();
        canvas.rotate(180.0f, width2, height);
        if (isDig) {
            SharedPreferences sharedPreferences4 = this.prefs;
            boolean showLabels3 = true;
            if (sharedPreferences4.getInt("is_bottom", 0) != 0) {
                showLabels3 = false;
            }
            if (showLabels3) {
                if (this.bottomRightIndex > 0) {
                    String appLabel7 = getAppLabel(this.bottomRightIndex);
                    TextPaint textPaint7 = this.paint;
                    canvas.drawTextOnPath(appLabel7, path4, 0.0f, 0.0f, textPaint7);
                }
                if (this.bottomLeftIndex > 0) {
                    String appLabel8 = getAppLabel(this.bottomLeftIndex);
                    TextPaint textPaint8 = this.paint;
                    canvas.drawTextOnPath(appLabel8, path3, 0.0f, 0.0f, textPaint8);
                }
            }
        }
        if (isDig) {
            SharedPreferences sharedPreferences5 = this.prefs;
            boolean showLabels4 = true;
            if (sharedPreferences5.getInt("is_bottom", 0) != 1) {
                showLabels4 = false;
            }
            if (showLabels4) {
                if (this.bottomRightIndex > 0) {
                    String appLabel9 = getAppLabel(this.bottomRightIndex);
                    TextPaint textPaint9 = this.paint;
                    canvas.drawTextOnPath(appLabel9, path4, 0.0f, 0.0f, textPaint9);
                }
                if (this.bottomLeftIndex > 0) {
                    String appLabel10 = getAppLabel(this.bottomLeftIndex);
                    TextPaint textPaint10 = this.paint;
                    canvas.drawTextOnPath(appLabel10, path3, 0.0f, 0.0f, textPaint10);
                }
            }
        }
        if (!isDig) {
            if (this.bottomRightIndex > 0) {
                String appLabel11 = getAppLabel(this.bottomRightIndex);
                TextPaint textPaint11 = this.paint;
                canvas.drawTextOnPath(appLabel11, path4, 0.0f, 0.0f, textPaint11);
            }
            if (this.bottomLeftIndex > 0) {
                String appLabel12 = getAppLabel(this.bottomLeftIndex);
                TextPaint textPaint12 = this.paint;
                canvas.drawTextOnPath(appLabel12, path3, 0.0f, 0.0f, textPaint12);
            }
        }
        canvas.restore();
    }

    // Maps a shortcut slot index to the label drawn along the curve.
    public final String getAppLabel(int i) {
        // Unknown indices give an empty string, so nothing shows. onDraw never requests 0, so
        // "NONE" is not drawn there.
        switch (i) {
            case 0:
                return "NONE";
            case 1:
                return "ALARM";
            case 2:
                return "CALENDAR";
            case 3:
                return "FLASH";
            case 4:
                return "FIND.PHONE";
            case 5:
                return "G.MAPS";
            case 6:
                return "G.PLAY";
            case 7:
                return "SETTINGS";
            case 8:
                return "STOPWATCH";
            case 9:
                return "TIMER";
            case 10:
                return "TRANSLATE";
            default:
                return "";
        }
    }
}
