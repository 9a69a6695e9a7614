/*
 * List preference that replaces the default picker with a single-choice dialog whose rows come
 * from a LanguageAdapter built over the entries. Picking a row passes the matching entry value to
 * the change listener, stores it only if the listener accepts, and closes the dialog either way;
 * the negative button only closes it. The dialog is built, titled and shown here, and a weak
 * reference to it is also published in BibleApplication.dialogRef.
 */
package contemporary.english.bible.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Window;

import androidx.preference.ListPreference;

import app.AnimIds;
import app.StringResIds;

import adapters.LanguageAdapter;

import contemporary.english.bible.BibleApplication;

import java.lang.ref.WeakReference;

public class LanguagePreference extends ListPreference {
    public LanguagePreference(Context context) {
        super(context);
    }

    public LanguagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LanguagePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    protected void onClick(){

        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LanguageAdapter languageAdapter = new LanguageAdapter(context, AnimIds.language_row, getEntries());
        // The checked row is findIndexOfValue of the current value, which is -1 when the value is
        // null or not among the entry values, leaving no row checked.
        builder.setSingleChoiceItems(
                languageAdapter,
                findIndexOfValue(getValue()),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes both entries and entry values, so the two arrays must have
                        // the same length and order.
                        String newValue = getEntryValues()[which].toString();
                        if(LanguagePreference.this.callChangeListener(newValue)){
                            setValueIndex(which);
                        }
                        if(dialog!=null) dialog.dismiss();
                    }
                }
        );
        builder.setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        AlertDialog dialog = builder.create();
        WeakReference dialogRef = new WeakReference(dialog);
        ((AlertDialog)dialogRef.get()).setCancelable(true);
        ((AlertDialog)dialogRef.get()).setTitle(context.getResources().getString(StringResIds.language_title));
        ((AlertDialog)dialogRef.get()).requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A weak reference lets other code reach the open dialog without keeping it alive after it
        // is dismissed.
        BibleApplication.dialogRef = dialogRef;
        ((AlertDialog)dialogRef.get()).show();
    }
}
