package contemporary.english.bible.playedsajzf;

import android.view.View;

import compat.ColorHelper;

import app.StringIds;

class SpeechToggleListener implements View.OnClickListener {
    final ReaderActivity generator;
    SpeechToggleListener(ReaderActivity activity) {
        generator = activity;
    }
    @Override
    public void onClick(View v) {
        // A missing holder, an empty holder and an idle engine all count as not speaking, so this
        // tap starts playback; only a speaking engine is stopped.
        if (ReaderActivity.getTextToSpeech() == null || ReaderActivity.getTextToSpeech().get() == null || !ReaderActivity.getTextToSpeech().get().isSpeaking()) {
            if (ReaderActivity.isSpeechAvailable(generator)) {
                ReaderActivity.playCurrentText(generator, ReaderActivity.getCurrentText(generator));
            } else {
                ReaderActivity.startSpeaking(generator, 1, "", "");
            }
        } else {
            // Stopping clears both speech flags and resets the button tint, so the next tap starts
            // again.
            ReaderActivity.getTextToSpeech().get().stop();
            ReaderActivity.setSpeaking(generator, false);
            ReaderActivity.setSpeechActive(generator, false);
            ReaderActivity.getSpeechButton(generator).setColorFilter(ColorHelper.getColor(generator.baseContext, StringIds.speechColor));
            // The adapter may not exist yet, so the list is refreshed only when one is set.
            if (ReaderActivity.getAdapter(generator) != null) {
                ReaderActivity.getAdapter(generator).notifyDataSetChanged();
            }
        }
    }
}
