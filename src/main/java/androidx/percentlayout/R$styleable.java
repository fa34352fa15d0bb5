/*
 * Exposes one public static array of ten integer attribute identifiers.
 */
package androidx.percentlayout;

public final class R$styleable
{
    public static final int[] PercentLayout_Layout;
    
    static {
        // Filled once when the class is first initialized.
        PercentLayout_Layout = new int[] { 2130968813, 2130968816, 2130968818, 2130968820, 2130968821, 2130968823, 2130968824, 2130968827, 2130968828, 2130968830 };
    }
}
