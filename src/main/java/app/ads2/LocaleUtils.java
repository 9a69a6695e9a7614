package app.ads2;

import android.os.LocaleList;

import java.util.Locale;

public abstract class LocaleUtils {

    // Returns a LocaleList from an array of locales.
    public static LocaleList toLocaleList(Locale[] locales) {
        // Throws if the array contains a null or a repeated locale.
        return new LocaleList(locales);
    }
}
