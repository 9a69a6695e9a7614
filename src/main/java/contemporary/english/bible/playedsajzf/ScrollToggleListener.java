package contemporary.english.bible.playedsajzf;

import android.view.View;

/**
 * Click handler that shows the reader's bottom menu under the scroll toggle button, building the
 * menu first when there is none.
 */
class ScrollToggleListener implements View.OnClickListener {
    final AmazemeGenerat reader;
    ScrollToggleListener(AmazemeGenerat activity) {
        reader = activity;
    }
    @Override
    public void onClick(View v) {
        AmazemeGenerat.getBottomMenu(reader).showAsDropDown(AmazemeGenerat.getBottomMenuButton(reader), -370, 0);
    }
}
