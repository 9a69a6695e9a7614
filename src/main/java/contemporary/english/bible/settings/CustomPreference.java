/*
 * Preference subclass that adds no behavior and passes each of the three standard constructors to
 * the androidx Preference, so it can be inflated from preference XML.
 */
package contemporary.english.bible.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class CustomPreference extends Preference {
    public CustomPreference(Context context) {
        super(context);
    }

    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
