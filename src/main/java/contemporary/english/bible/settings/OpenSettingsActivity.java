/*
 * Pass-through activity: it applies the saved night mode, logs an open event labelled as coming
 * from a notification, starts SettingsActivity with FLAG_ACTIVITY_NO_HISTORY so that screen leaves
 * no back-stack entry once left, and finishes itself at once.
 */
package contemporary.english.bible.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import app.BaseActivity;

import androidx.activity.OnBackPressedCallback;

import contemporary.english.bible.playedsajzf.SettingsActivity;

import app.ads2.Analytics;

public class OpenSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // preferences comes from BaseActivity; MODE_NIGHT_NO is used when no modType is stored.
        AppCompatDelegate.setDefaultNightMode(preferences.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO));

        Analytics.INSTANCE.logEvent("Settings","Open", "From notification");
        Intent intent = new Intent(OpenSettingsActivity.this, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        this.finish();
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                OpenSettingsActivity.this.finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }
}
