/*
 * Stand-in for the Wear support library's ComplicationProviderInfo (not served). The stand-in host
 * knows no provider apps, so it never hands one out.
 */
package android.support.wearable.complications;

public class ComplicationProviderInfo {
}
