/*
 * Handles a tap in the book grid. The tapped book becomes the last book in preferences and in the
 * host, and the adapter highlight moves to it. The chapter screen VintagHelbah then opens with the
 * book id, the title text, the source tag and the chapter count. All host state is reached through
 * MainActivity's static accessors.
 */
package contemporary.english.bible;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import models.BookInfo;

import contemporary.english.bible.playedsajzf.VintagHelbah;

class BookItemClickListener implements AdapterView.OnItemClickListener {
    final MainActivity host;

    BookItemClickListener(MainActivity activity) {
        host = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View selectedView, int position, long id) {
        TextView textView = selectedView.findViewById(R.id.title);
        String bookName = textView.getText().toString();

        // The adapter item supplies the chapter count. When the item is null, the count from an
        // earlier selection goes into the intent.
        BookInfo selectedBookInfo = (BookInfo) MainActivity.getBookAdapter(host).getItem(position);
        if (selectedBookInfo != null) {
            MainActivity.setChapterQuantity(host, selectedBookInfo.getChapterCount());
        }

        // Book ids start at 1; the third tab continues after the Old Testament books
        int baseBookId = (int) (id + 1);
        // Example with the old-testament count at its fallback of 39: grid id 0 on the
        // jdoorkeMerari tab gives 0 + 1 + 39 = 40, while on the other tabs it stays 1.
        if (MainActivity.getCurrentTab(host).equals("jdoorkeMerari"))
            baseBookId += MainActivity.getOldTestamentBookCount();

        MainActivity.getPrefsEditor(host).putInt("lastBook", baseBookId);
        // The editor is shared with the host, so this apply also commits anything else already put
        // on it. onResume later compares lastBook with selectedBook.
        MainActivity.getPrefsEditor(host).apply();

        MainActivity.setSelectedBook(host, baseBookId);

        if (MainActivity.getBookAdapter(host) != null) {
            MainActivity.getBookAdapter(host).selectedId = baseBookId;
            MainActivity.getBookAdapter(host).notifyDataSetChanged();
        }

        selectedView.setSelected(true);

        Intent versesIntent = new Intent(host, VintagHelbah.class);
        versesIntent.putExtra("Book", baseBookId);
        versesIntent.putExtra("BookName", bookName);
        // The source tag uses the same znarroZurisha key that MainActivity reads from its own
        // launch extras.
        versesIntent.putExtra("znarroZurisha", "Main");
        versesIntent.putExtra("ChapQuant", MainActivity.getChapterQuantity(host));
        host.adConsentStore.startActivitySafely(host, versesIntent);
    }
}
