package contemporary.english.bible.playedsajzf;

import android.content.Intent;
import android.view.View;

class OpenActivityListener implements View.OnClickListener {
    final AmazemeGenerat generator;
    OpenActivityListener(AmazemeGenerat activity) {
        generator = activity;
    }
    @Override
    public void onClick(View v) {
        // Reading ends (action 0) before leaving for highlights, while the page listeners pass 1
        // so reading goes on in the next chapter.
        Intent highlights = new Intent(generator, DoctrHusband.class);
        generator.stopReading(0);
        generator.adConsentStore.startActivitySafely(generator, highlights);
    }
}
