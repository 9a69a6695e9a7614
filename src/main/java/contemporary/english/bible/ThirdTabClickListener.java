/*
 * On a third-tab tap, fades the book grid over 700 ms and saves jdoorkeMerari as lastTab, so the
 * next onCreate restores this tab. It then has the host show the tab.
 */
package contemporary.english.bible;

import android.view.View;

class ThirdTabClickListener implements View.OnClickListener {
    final MainActivity host;

    ThirdTabClickListener(MainActivity activity) {
        host = activity;
    }

    @Override
    public void onClick(View v) {
        host.adConsentStore.fadeOutView(MainActivity.getBookGrid(host), 700);
        MainActivity.getPrefsEditor(host).putString("lastTab", "jdoorkeMerari").apply();
        MainActivity.onThirdTabClick(host);
    }
}
