/*
 * Shows a styled Material Snackbar from a Context and an anchor view. The duration string picks
 * the length, and the message and action views get fixed colours, sizes and padding. A
 * window-insets listener on the anchor lifts the bar above the system bars. A saved style
 * preference can switch the action text colour. The type number attaches an action that opens one
 * of four activities or the sound settings, and any other type shows the bar with no action.
 */
package app.ads2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import contemporary.english.bible.playedsajzf.DoctrHusband;
import contemporary.english.bible.activities.FavoritesActivity;
import contemporary.english.bible.playedsajzf.MasterVexati;
import contemporary.english.bible.activities.SearchActivity;

import app.res.Id;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.StringIds;

import app.DrawableIds;

import app.StringResIds;

public enum SnackbarHelper {

    INSTANCE;

    public void showSnackbar(Context owner, View anchorView, String message, String duration, int type) {
        // A null owner shows nothing.
        if (owner == null) return;

        Snackbar snackbar = null;
        // Only "SHORT" and "LONG" match; any other string leaves snackbar null and the method
        // returns without showing anything.
        switch (duration) {
            case "SHORT":
                snackbar = Snackbar.make(anchorView, message, Snackbar.LENGTH_SHORT);
                break;
            case "LONG":
                snackbar = Snackbar.make(anchorView, message, Snackbar.LENGTH_LONG);
                break;
        }
        if (snackbar == null) return;

        View snackbarView = snackbar.getView();
        TextView messageView = snackbarView.findViewById(Id.snackbarText);
        messageView.setTextColor(ContextCompat.getColor(owner, StringIds.snackbarMessageText));
        // The message is centred at 15sp and limited to three lines.
        messageView.setTextSize(15f);
        messageView.setMaxLines(3);
        messageView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        snackbarView.setElevation(1f);
        snackbarView.setBackground(ContextCompat.getDrawable(owner, DrawableIds.snackbarBackground));

        TextView actionView = snackbarView.findViewById(Id.snackbarAction);
        actionView.setBackgroundColor(ContextCompat.getColor(owner, StringIds.snackbarActionBackground));
        actionView.setTextColor(ContextCompat.getColor(owner, StringIds.snackbarActionText));
        // The padding here and the end margin below are raw pixels, not dp.
        actionView.setPadding(30, 0, 30, 0);
        ViewGroup.LayoutParams actionLp = actionView.getLayoutParams();
        // The end margin is set only when the action's layout params support margins.
        if (actionLp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) actionLp;
            mlp.setMarginEnd(30);
            actionView.setLayoutParams(mlp);
        }

        // Lift the snackbar above the bottom window insets
        ViewGroup.LayoutParams baseLp = snackbarView.getLayoutParams();
        // Captured once, before the listener exists, so each insets pass starts from the same
        // base. Example: a base of 0 and a 48 px navigation bar give a bottom margin of 48, and a
        // later pass with a 0 inset resets it to 0.
        final int baseBottom = baseLp instanceof ViewGroup.MarginLayoutParams
                ? ((ViewGroup.MarginLayoutParams) baseLp).bottomMargin : 0;
        // Setting this listener replaces any earlier one on the anchor view. The insets are
        // returned unchanged, so they are not consumed here.
        ViewCompat.setOnApplyWindowInsetsListener(anchorView, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.LayoutParams lp = snackbarView.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                // The inset is added onto the snackbar's own bottom margin, not onto an earlier lift.
                mlp.bottomMargin = baseBottom;
                mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin + bars.bottom);
                snackbarView.setLayoutParams(mlp);
            }
            return insets;
        });
        SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(owner);
        // The style defaults to 1 when preferences are unavailable or the key is unset; only style
        // 2 changes the action colour.
        int style = prefs != null ? prefs.getInt("modType", 1) : 1;
        if (style == 2)
            actionView.setTextColor(ContextCompat.getColor(owner, StringIds.snackbarActionTextAlt));

        // Types 1 to 3 and 5 start an activity from owner. Type 4 opens the system sound settings
        // with the platform OK label, bringing an existing instance to the front.
        switch (type) {
            case 1:
                snackbar.setAction(owner.getString(StringResIds.actionEonbkQuestio), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(owner, FavoritesActivity.class);
                        owner.startActivity(intent);
                    }
                });
                break;
            case 2:
                snackbar.setAction(owner.getString(StringResIds.actionMasterVexati), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(owner, MasterVexati.class);
                        owner.startActivity(intent);
                    }
                });
                break;
            case 3:
                snackbar.setAction(owner.getString(StringResIds.actionDoctrHusband), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(owner, DoctrHusband.class);
                        owner.startActivity(intent);
                    }
                });
                break;
            case 4:
                snackbar.setAction(owner.getString(android.R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        owner.startActivity(intent);
                    }
                });
                break;
            case 5:
                snackbar.setAction(owner.getString(StringResIds.actionPerformWorshi), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(owner, SearchActivity.class);
                        owner.startActivity(intent);
                    }
                });
                break;
        }
        snackbar.show();
    }
}
