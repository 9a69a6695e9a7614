package contemporary.english.bible.playedsajzf;

import android.view.View;

import app.backup.ChapterPickerDialog;

class DialogClickListener implements View.OnClickListener {
    final AmazemeGenerat reader;
    DialogClickListener(AmazemeGenerat activity) {
        reader = activity;
    }
    @Override
    public void onClick(View v) {
        // Shows the shared picker instance for the reader's current book number and name.
        ChapterPickerDialog.INSTANCE.showChapterPicker(reader.baseContext, AmazemeGenerat.getBookNumber(reader), AmazemeGenerat.getBookName(reader));
    }
}
