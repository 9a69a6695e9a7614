package contemporary.english.bible.playedsajzf;

import android.content.Intent;
import android.view.View;

class OpenActivityListener implements View.OnClickListener {
    final AmazemeGenerat reader;
    OpenActivityListener(AmazemeGenerat activity) {
        reader = activity;
    }
    @Override
    public void onClick(View v) {
        // Reading ends (action 0) before leaving for highlights, while the page listeners pass 1
        // so reading goes on in the next chapter.
        Intent highlights = new Intent(reader, DoctrHusband.class);
        reader.stopReading(0);
        reader.adConsentStore.startActivitySafely(reader, highlights);
    }
}
