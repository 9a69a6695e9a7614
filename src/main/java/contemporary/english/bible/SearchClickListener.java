/*
 * Opens a search for the trimmed search-box text when the search icon is tapped; an empty box
 * sends an empty string.
 */
package contemporary.english.bible;

import android.view.View;

class SearchClickListener implements View.OnClickListener {
    final MainActivity host;

    SearchClickListener(MainActivity activity) {
        host = activity;
    }

    @Override
    public void onClick(View v) {
        String query = String.valueOf(host.searchInput.getText()).trim();
        host.adConsentStore.openSearch(host.baseContext, query);
    }
}
