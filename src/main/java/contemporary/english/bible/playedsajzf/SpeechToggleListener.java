/*
 * Click handler that toggles read-aloud. When no speech engine is held or it is not speaking, a
 * tap starts playback; otherwise the tap stops the engine, clears the reader's speaking flags and
 * resets the button tint.
 */
package contemporary.english.bible.playedsajzf;

import android.view.View;

import androidx.core.content.ContextCompat;

import app.ColorIds;

class SpeechToggleListener implements View.OnClickListener {
    final AmazemeGenerat reader;
    SpeechToggleListener(AmazemeGenerat activity) {
        reader = activity;
    }
    @Override
    public void onClick(View v) {
        // A null holder or a cleared reference counts as not speaking, so the tap goes to the
        // start branch.
        if (AmazemeGenerat.getTextToSpeech() == null || AmazemeGenerat.getTextToSpeech().get() == null || !AmazemeGenerat.getTextToSpeech().get().isSpeaking()) {
            if (AmazemeGenerat.isSpeechAvailable(reader)) {
                AmazemeGenerat.playCurrentText(reader, AmazemeGenerat.getCurrentText(reader));
            } else {
                // Without available speech, startSpeaking is called with action 1 and empty
                // strings.
                AmazemeGenerat.startSpeaking(reader, 1, "", "");
            }
        } else {
            AmazemeGenerat.getTextToSpeech().get().stop();
            AmazemeGenerat.setSpeaking(reader, false);
            AmazemeGenerat.setSpeechActive(reader, false);
            AmazemeGenerat.getSpeechButton(reader).setColorFilter(ContextCompat.getColor(reader.baseContext, ColorIds.textPrimary));
            // The adapter may not exist yet; when it does, it is refreshed so its rows rebind
            // after speech stops.
            if (AmazemeGenerat.getAdapter(reader) != null) {
                AmazemeGenerat.getAdapter(reader).notifyDataSetChanged();
            }
        }
    }
}
