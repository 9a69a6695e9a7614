package app.ads2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import models.BookInfo;

import java.lang.ref.WeakReference;

/**
 * Método de movimento customizado para links de versículos bíblicos
 */
public class VerseLinkMovementMethod extends LinkMovementMethod {
    
    /**
     * Only URLs that start with this prefix are handled as verse links.
     */
    private static final String BIBLE_URL_PREFIX = "B";
    /**
     * Held weakly so the singleton does not keep the context alive. The last setContext call
     * applies to every user of the instance.
     */
    private WeakReference contextRef;
    // Gesture detector para detectar eventos de long press
    final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        // Sobrescreve o método para ignorar long press
        public void onLongPress(MotionEvent event) {

        }

        // Sobrescreve o método para ignorar fling
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            // Returning true consumes flings, and the empty onLongPress ignores long presses.
            return true; // Consume o evento para desabilitar o comportamento padrão
        }
    });

    /**
     * Obtém instância singleton
     */
    public static VerseLinkMovementMethod getInstance() {
        return InstanceHolder.getInstance();
    }
    
    /**
     * Define o contexto para acesso ao banco de dados
     */
    public void setContext(Context context) {
        this.contextRef = new WeakReference<>(context);
    }
    
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Verifica se é um evento de clique
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Only ACTION_UP is inspected; other actions go straight to the gesture detector.
            int x = (int) event.getX();
            int y = (int) event.getY();
            
            // Ajusta coordenadas baseado no padding e scroll
            x -= widget.getTotalPaddingLeft();
            // Converts touch coordinates to layout coordinates by removing padding and adding
            // scroll.
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();
            
            // Obtém layout e encontra posição do texto
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int position = layout.getOffsetForHorizontal(line, x);
            
            // Encontra spans de links na posição clicada
            URLSpan[] spans = buffer.getSpans(position, position, URLSpan.class);
            
            // Se encontrou um link
            if (spans.length != 0) {
                // Obtém o contexto
                Context context = null;

                if (contextRef != null) {
                    context = (Context) contextRef.get();
                }
                
                if (context == null) {
                    // Without a live context, the tap on a link is consumed and nothing opens.
                    return true;
                }
                
                // When spans overlap, only the first one is used.
                String url = spans[0].getURL();
                
                if (url.startsWith(BIBLE_URL_PREFIX)) {
                    processBibleLinkAsync(url, context);
                    return true;
                }
            }
        }
        
        // super.onTouchEvent is never called, so links without the prefix get no
        // LinkMovementMethod handling here.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Processa link bíblico de forma assíncrona
     * Extrai referência e navega para o versículo
     */
    private void processBibleLinkAsync(String link, final Context context) {
        final VerseStore store = VerseStore.INSTANCE;

        // Expected form is "<prefix>:<book> <chapter>:<verse>[-<verse>]". For example, "B:43
        // 3:16-18" opens book 43, chapter 3, verse 16, and the range end is ignored. Numbers that
        // fail to parse become 0, and missing parts do nothing.
        final String[] parts = link.split(" ");

        if (parts.length > 1) {
            final String[] bookInfo = parts[0].split(":");
            final String[] verseInfo = parts[1].split(":");
            
            if (bookInfo.length > 1 && verseInfo.length > 1) {
                final AdConsentStore settings = AdConsentStore.INSTANCE;
                final int chapter = settings.parseIntOrDefault(verseInfo[0], 0);
                final String[] verseRange = verseInfo[1].split("-");
                
                if (verseRange.length > 0) {
                    final int firstVerse = settings.parseIntOrDefault(verseRange[0], 0);
                    
                    // Background thread para acesso ao banco de dados
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on a new thread for each tap, so the database lookups stay off
                            // the UI thread.
                            final int bookNumber = settings.parseIntOrDefault(bookInfo[1], 0);
                            final BookInfo book = store.getBookByNumber(context, bookNumber);
                            
                            // An unknown book number ends the tap without navigating.
                            if (book != null) {
                                final String bookName = book.getName();
                                final int bookPosition = book.getGroup();
                                final int totalChapters = store.getBookChapterCount(context, bookPosition);
                                final int finalVerse = firstVerse;
                                
                                // Transfere para UI thread para navegação
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                // openVerse is called on the main thread.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        settings.openVerse(
                                            context, bookName, chapter, bookPosition,
                                            finalVerse, totalChapters, 1, "Link"
                                        );
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        }
    }
    
    /**
     * Construtor privado para forçar uso do singleton
     */
    private VerseLinkMovementMethod() {
        // Previne instanciação direta
    }
    
    /**
     * Holder para implementação thread-safe lazy do singleton
     * Usa initialization-on-demand holder idiom
     */
    private static abstract class InstanceHolder {
        /**
         * Created on the first getInstance call, when the holder class is initialized. The JVM
         * makes that initialization thread-safe.
         */
        private static final VerseLinkMovementMethod INSTANCE = new VerseLinkMovementMethod();
        
        static VerseLinkMovementMethod getInstance() {
            return INSTANCE;
        }
    }
}
