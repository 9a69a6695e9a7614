package contemporary.english.bible.playedsajzf;

import android.view.View;

import app.backup.ChapterPickerDialog;

class DialogClickListener implements View.OnClickListener {
    final ReaderActivity generator;
    DialogClickListener(ReaderActivity activity) {
        generator = activity;
    }
    @Override
    public void onClick(View v) {
        // Shows the shared picker instance, passing the reader's current chapter before its
        // current book.
        ChapterPickerDialog.INSTANCE.showChapterPicker(generator.baseContext, ReaderActivity.getCurrentChapter(generator), ReaderActivity.getCurrentBook(generator));
    }
}
