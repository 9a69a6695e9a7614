/*
 * Holds a drawable and its text label, both fixed at construction and read through two getters.
 */
package app.ads2;

import android.graphics.drawable.Drawable;

public class IconLabel {

    private final Drawable icon;
    private final String label;

    public IconLabel(Drawable icon, String label) {
        this.icon = icon;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }
}
