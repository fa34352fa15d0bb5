/*
 * Stand-in for the Wear support library's ComplicationData (not served): a complication's type, its
 * text and its tap action. Data has no time window here, so it is always active.
 */
package android.support.wearable.complications;

import android.app.PendingIntent;

public class ComplicationData {
    public static final int TYPE_NOT_CONFIGURED = 1;
    public static final int TYPE_EMPTY = 2;
    public static final int TYPE_SHORT_TEXT = 3;
    public static final int TYPE_NO_PERMISSION = 9;

    private final int type;
    private final CharSequence text;
    private final PendingIntent tapAction;

    public ComplicationData(int type, CharSequence text, PendingIntent tapAction) {
        this.type = type;
        this.text = text;
        this.tapAction = tapAction;
    }

    public int getType() {
        return type;
    }

    public CharSequence getText() {
        return text;
    }

    public PendingIntent getTapAction() {
        return tapAction;
    }

    public boolean isActive(long currentTimeMillis) {
        return true;
    }
}
