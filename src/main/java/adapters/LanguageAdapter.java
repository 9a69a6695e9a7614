/*
 * Shows language entries as radio rows and checks the one whose code matches the language saved in
 * preferences. Each row's title shows whether a text file for that code exists under the app's
 * files directory. A missing file gives a size from AdConsentStore; a present file supplies a
 * locale and enables an icon that leads to a change-confirmation dialog. Tapping a row either
 * warns that the code is already chosen or opens that language through SettingsFragment, then
 * dismisses the dialog held in BibleApplication.dialogRef. Preferences come from AdConsentStore
 * and are fetched again in getView if the constructor got null.
 */
package adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import contemporary.english.bible.BibleApplication;

import app.backup.ProgressDialogs;

import java.io.File;
import java.util.Locale;

import app.LayoutIds;
import app.IdIds;
import app.AnimIds;
import app.StringResIds;

import app.ads2.AdConsentStore;

import app.settings.SettingsFragment;

public class LanguageAdapter extends ArrayAdapter {

    public static class LanguageViewHolder {
        public RadioGroup radioGroup;
        public RadioButton radio;
        public TextView titleView;
        public TextView subtitleView;
        public TextView sizeView;
        public ImageView icon;

        public LanguageViewHolder(View view) {
            titleView = view.findViewById(IdIds.languageTitle);
            subtitleView = view.findViewById(IdIds.languageSubtitle);
            sizeView = view.findViewById(IdIds.languageSize);
            radio = view.findViewById(IdIds.languageRadio);
            radioGroup = view.findViewById(IdIds.languageGroup);
            icon = view.findViewById(IdIds.languageIcon);
        }
    }

    /**
     * May be null if AdConsentStore returns none; every read below checks it first.
     */
    private SharedPreferences prefs;

    AdConsentStore helper;

    /**
     * The texts become the adapter's items; getView casts them to String, so each must be a
     * String.
     */
    public LanguageAdapter(Context context, int resourceId, CharSequence[] texts) {
        super(context, resourceId, texts);
        helper = AdConsentStore.INSTANCE;
        prefs = helper.getPreferences(context);
    }

    /**
     * The activity behind a (dialog-themed) context, or null.
     */
    private static AppCompatActivity activityOf(Context context) {
        // Walks the wrapper chain one base context at a time. For example, a ContextThemeWrapper
        // around an activity yields the activity after one step, while an application context ends
        // the loop and gives null.
        while (context instanceof ContextWrapper && !(context instanceof AppCompatActivity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof AppCompatActivity ? (AppCompatActivity) context : null;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        LanguageViewHolder holder;
        final Context context = getContext();

        if (prefs == null) {
            prefs = helper.getPreferences(context);
        }

        if(view == null) {
            view = LayoutInflater.from(context).inflate(AnimIds.languageItem, parent, false);
            holder = new LanguageViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (LanguageViewHolder)view.getTag();
        }

        // Each entry has the form "code|description"
        String pair = (String) getItem(position);
        String[] parts = new String[0];
        if (pair != null) {
            parts = pair.split("\\|");
        }
        // A null item, or one that splits into nothing, leaves the row as it was and attaches no
        // click listener.
        if(parts.length == 0) {
            return view;
        } else {
            final String code = parts[0].trim();
            if(parts.length > 1) {
                holder.subtitleView.setText(parts[1].trim());
                String info = "";
                // Takes the first entry of the fallback array, used as the language label when no
                // locale can be named.
                String fallbackName = context.getResources().getStringArray(LayoutIds.languageFallback)[0];
                String path = BibleApplication.getFilesDirPath();

                // deviceLoc carries only the device's language, so the language names below are
                // written in that language.
                Locale deviceLoc = new Locale(context.getResources().getConfiguration().locale.getLanguage());        Locale loc = null;
                // For a code without a file, the icon is hidden and its listener removed, since a
                // recycled row may still carry the listener of an entry that has a file.
                if(!helper.hasFile(path, context.getPackageName() + "." + code, "txt")) {
                    holder.titleView.setText(code + " ▼");
                    holder.icon.setVisibility(View.INVISIBLE);
                    holder.icon.setOnClickListener(null);
                    loc = new Locale(helper.getVersionInfo(context, code, 2));
                    info = " - (" + helper.getVersionInfo(context, code, 4) + " MB)";
                } else {
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.titleView.setText(code + " ✓");
                    // The path string is joined straight to the file name, so getFilesDirPath must
                    // end with a separator for this File to lie inside that directory.
                    File bible = new File(path + context.getPackageName() + "." + code + ".txt");
                    parts = helper.readFile(bible).split("\\|");
                    // The file's own text is split on '|' too; its second part, lower-cased, names
                    // the locale. A file with fewer parts leaves loc null, so the fallback name is
                    // shown.
                    if(parts.length > 1) {
                        loc = new Locale(parts[1].trim().toLowerCase());
                    }
                    holder.icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String value = context.getResources().getString(StringResIds.defaultLanguage);
                            if (prefs != null) {
                                value = prefs.getString("jdivinatBlemi", value);
                            }
                            // The default language is checked before the saved one, so when the
                            // code matches both, the default-language notice wins. Only a code
                            // that is neither opens the confirm dialog, which may get a null
                            // activity from activityOf.
                            if (code.equals(context.getResources().getString(StringResIds.defaultLanguage))) {
                                helper.showToast(context, context.getResources().getString(StringResIds.defaultLanguageNotice), Toast.LENGTH_LONG, Gravity.CENTER);
                            } else if (code.equals(value)) {
                                helper.showToast(context, context.getResources().getString(StringResIds.selectedLanguageNotice), Toast.LENGTH_LONG, Gravity.CENTER);
                            } else {
                                ProgressDialogs.INSTANCE.showConfirmDialog(context, activityOf(context), "TwentChange", code);
                            }
                        }
                    });
                }
                // Example: loc "fr" on an English device shows "French". On a French device
                // getDisplayLanguage gives "français", which becomes "Français". With info " - (12
                // MB)" the English text is "French - (12 MB)". A null loc or an empty name uses
                // fallbackName instead.
                holder.sizeView.setText((loc != null && !loc.getDisplayLanguage(deviceLoc).isEmpty() ? loc.getDisplayLanguage(deviceLoc).substring(0, 1).toUpperCase() + loc.getDisplayLanguage(deviceLoc).substring(1) : fallbackName) + info);
            }
            // Clearing first resets any checked state left in a recycled row before this row's
            // radio is set.
            holder.radioGroup.clearCheck();
            if(prefs != null) {
                holder.radio.setChecked(code.equals(prefs.getString("jdivinatBlemi", context.getString(StringResIds.defaultLanguage))));
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = view.getContext();
                    // The item is read again at click time from the captured position, rather than
                    // reusing the code bound above.
                    String pair = (String) getItem(position);
                    String[] parts = new String[0];
                    if (pair != null) {
                        parts = pair.split("\\|");
                    }
                    if(parts.length == 0) {
                        return;
                    } else {
                        String code = parts[0].trim();

                        if (prefs != null && code.equals(prefs.getString("jdivinatBlemi", context.getString(StringResIds.defaultLanguage)))) {
                            AdConsentStore.INSTANCE.showToast(context, context.getString(StringResIds.alreadySelectedNotice), Toast.LENGTH_LONG, Gravity.CENTER);
                        } else if (!code.equals(context.getResources().getStringArray(LayoutIds.excludedEntries)[0])) {
                            SettingsFragment.getInstance().openBible(context, code);
                        }
                    }
                    // Dismissal runs after both branches, including the already-selected toast,
                    // but not after the early return for an empty entry.
                    if (BibleApplication.dialogRef != null && BibleApplication.dialogRef.get() != null) {
                        ((AlertDialog) BibleApplication.dialogRef.get()).dismiss();
                    }
                }
            });

        }

        return view;
    }

}
