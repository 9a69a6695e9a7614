package contemporary.english.bible.playedsajzf;

import android.content.Intent;
import android.view.View;

import contemporary.english.bible.HighlightsActivity;

class OpenActivityListener implements View.OnClickListener {
    final ReaderActivity generator;
    OpenActivityListener(ReaderActivity activity) {
        generator = activity;
    }
    @Override
    public void onClick(View v) {
        // Mode 0 is set before leaving for highlights, while the page listeners set mode 1 before
        // paging.
        Intent highlights = new Intent(generator, HighlightsActivity.class);
        generator.setMode(0);
        generator.navigator.startIntent(generator, highlights);
    }
}
