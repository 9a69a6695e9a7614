/*
 * On a first-tab tap, fades the book grid over 700 ms and saves agoodnGalil as lastTab, so the
 * next onCreate restores this tab. It then has the host show the tab.
 */
package contemporary.english.bible;

import android.view.View;

class FirstTabClickListener implements View.OnClickListener {
    final MainActivity host;

    FirstTabClickListener(MainActivity activity) {
        host = activity;
    }

    @Override
    public void onClick(View v) {
        host.adConsentStore.fadeOutView(MainActivity.getBookGrid(host), 700);
        MainActivity.getPrefsEditor(host).putString("lastTab", "agoodnGalil").apply();
        MainActivity.onFirstTabClick(host);
    }
}
