/*
 * When the keyboard's search action fires, runs the same search as the search icon and then closes
 * the suggestion dropdown.
 */
package contemporary.english.bible;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class SearchEditorActionListener implements TextView.OnEditorActionListener {
    final MainActivity host;

    SearchEditorActionListener(MainActivity activity) {
        host = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String query = String.valueOf(host.searchInput.getText()).trim();
            host.adConsentStore.openSearch(host.baseContext, query);
            host.searchInput.dismissDropDown();
            return true;
        }
        // Other actions return false, so the text view keeps its default handling.
        return false;
    }
}
