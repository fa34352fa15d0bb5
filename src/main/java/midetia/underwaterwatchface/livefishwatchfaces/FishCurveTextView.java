/*
 * Draws up to four shortcut labels along circular arcs near the edge of a round face, two across
 * the top and two across the bottom. Each corner holds a slot index, and getAppLabel turns it into
 * the word drawn. onDraw reads the digital flag and the is_bottom value from the shared
 * preferences on every frame to pick which pairs appear. The setTL, setTR, setBL and setBR setters
 * trigger a redraw; the plain corner setters only store the index, so their change shows on the
 * next redraw.
 */
package midetia.underwaterwatchface.livefishwatchfaces;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

public final class FishCurveTextView extends AppCompatTextView {
    public TextPaint paint;
    /**
     * Default slots 1 to 4 give ALARM, CALENDAR, FLASH and FIND.PHONE in the four corners; 0 or
     * any negative index hides that corner.
     */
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
     * Stores the slot and calls invalidate, so the new label is drawn on the next frame.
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
        // Preferences come from a private file named after the app_name string.
        // onDraw reads the layout flags from it on every frame.
        this.prefs = context.getSharedPreferences(context.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        this.prefs.edit();
        // The text size is copied once from the view, so a later setTextSize on the view does not
        // change the labels.
        this.paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.paint.setColor(Color.WHITE);
        this.paint.setTextSize(getTextSize());
        this.paint.setTypeface(Typeface.createFromAsset(context.getAssets(), "poetsen_one_regular.ttf"));
        this.paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Log.e("check", " onDraw");
        float width = (float) canvas.getWidth();
        float centerX = ((float) canvas.getWidth()) / 2.0f;
        float centerY = ((float) canvas.getHeight()) / 2.0f;
        Path path = new Path();
        // Both top arcs lie on a circle inset 30 px, sized from the width alone for both axes.
        // Sweeping clockwise from 200° to 240° gives an upper-left arc with upright text.
        path.addArc(new RectF(30.0f, 30.0f, width - 30.0f, width - 30.0f), 200.0f, 40.0f);
        Path path2 = new Path();
        // Runs clockwise from 290° to 330°, which is the upper-right part of the same circle.
        path2.addArc(new RectF(30.0f, 30.0f, width - 30.0f, width - 30.0f), 290.0f, 40.0f);
        Path path3 = new Path();
        // The bottom arcs sweep counter-clockwise on a circle inset only 12 px, so their glyphs
        // sit on the inner side of the path. This arc runs from -20° to -60°; after the 180° turn
        // below it covers 160° to 120°, the lower-left.
        path3.addArc(new RectF(12.0f, 12.0f, width - 12.0f, width - 12.0f), -20.0f, -40.0f);
        Path path4 = new Path();
        // After the turn, -110° to -150° becomes 70° to 30°, the lower-right, which is why
        // bottomRight uses path4.
        path4.addArc(new RectF(12.0f, 12.0f, width - 12.0f, width - 12.0f), -110.0f, -40.0f);
        // When the face is digital, is_bottom picks the rows. A value of 2 shows only the top pair
        // and 0 only the bottom pair. A value of 1 shows both, and any other value shows neither.
        boolean isDig = this.prefs.getBoolean("watch_type_digital", false);
        if (isDig) {
            if (this.prefs.getInt("is_bottom", 0) == 2) {
                if (this.topLeftIndex > 0) {
                    canvas.drawTextOnPath(getAppLabel(this.topLeftIndex), path, 0.0f, 0.0f, this.paint);
                }
                if (this.topRightIndex > 0) {
                    canvas.drawTextOnPath(getAppLabel(this.topRightIndex), path2, 0.0f, 0.0f, this.paint);
                }
            }
        }
        if (isDig) {
            if (this.prefs.getInt("is_bottom", 0) == 1) {
                if (this.topLeftIndex > 0) {
                    canvas.drawTextOnPath(getAppLabel(this.topLeftIndex), path, 0.0f, 0.0f, this.paint);
                }
                if (this.topRightIndex > 0) {
                    canvas.drawTextOnPath(getAppLabel(this.topRightIndex), path2, 0.0f, 0.0f, this.paint);
                }
            }
        }
        // On a non-digital face all four corners are drawn, whatever is_bottom holds.
        if (!isDig) {
            if (this.topLeftIndex > 0) {
                canvas.drawTextOnPath(getAppLabel(this.topLeftIndex), path, 0.0f, 0.0f, this.paint);
            }
            if (this.topRightIndex > 0) {
                canvas.drawTextOnPath(getAppLabel(this.topRightIndex), path2, 0.0f, 0.0f, this.paint);
            }
        }
        // Turning the canvas half a circle about its centre makes the upside-down
        // counter-clockwise arcs read upright at the bottom of the face.
        canvas.save();
        canvas.rotate(180.0f, centerX, centerY);
        if (isDig) {
            // is_bottom is read again here; a value of 0 shows the bottom pair without the top
            // pair.
            if (this.prefs.getInt("is_bottom", 0) == 0) {
                if (this.bottomRightIndex > 0) {
                    canvas.drawTextOnPath(getAppLabel(this.bottomRightIndex), path4, 0.0f, 0.0f, this.paint);
                }
                if (this.bottomLeftIndex > 0) {
                    canvas.drawTextOnPath(getAppLabel(this.bottomLeftIndex), path3, 0.0f, 0.0f, this.paint);
                }
            }
        }
        if (isDig) {
            if (this.prefs.getInt("is_bottom", 0) == 1) {
                if (this.bottomRightIndex > 0) {
                    canvas.drawTextOnPath(getAppLabel(this.bottomRightIndex), path4, 0.0f, 0.0f, this.paint);
                }
                if (this.bottomLeftIndex > 0) {
                    canvas.drawTextOnPath(getAppLabel(this.bottomLeftIndex), path3, 0.0f, 0.0f, this.paint);
                }
            }
        }
        if (!isDig) {
            if (this.bottomRightIndex > 0) {
                canvas.drawTextOnPath(getAppLabel(this.bottomRightIndex), path4, 0.0f, 0.0f, this.paint);
            }
            if (this.bottomLeftIndex > 0) {
                canvas.drawTextOnPath(getAppLabel(this.bottomLeftIndex), path3, 0.0f, 0.0f, this.paint);
            }
        }
        // Balances the save above so the rotation does not carry into any later drawing on this
        // canvas.
        canvas.restore();
    }

    // Maps a shortcut slot index to the label drawn along the curve.
    public final String getAppLabel(int index) {
        // Index 0 gives NONE, but onDraw never asks for it because it skips indexes below 1.
        // Indexes above 10 give an empty string, so nothing is drawn for them.
        switch (index) {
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
