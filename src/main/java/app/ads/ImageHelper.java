/*
 * Keeps a pool of picture ids, picks one at random while steering away from recent picks, turns an
 * id into a Drawable, renders views or drawables into bitmaps and writes a bitmap out as a JPEG.
 * randomImageId draws from getImageIds, which merges numbered files found in the app's files
 * directory with a fixed list of bundled ids. It records each pick in the static
 * BibleApplication.recentImageIds array, which is shared across calls. getImageDrawable resolves
 * an id first as a drawable resource, then as a file in the files directory, and finally falls
 * back to DrawableIds.default_image. captureView and drawableToBitmap produce bitmaps, which
 * saveImage can store through MediaStore from Android Q or through a FileProvider URI before it.
 */
package app.ads;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.DrawableIds;
import app.StringResIds;
import app.ads2.AdConsentStore;
import app.ads2.Analytics;
import androidx.core.content.res.ResourcesCompat;

import contemporary.english.bible.BibleApplication;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Singleton for picking, loading, capturing and saving the app's images. A null Context falls back
 * to BibleApplication's app context, and the methods give up only when both are null.
 */
public enum ImageHelper {
    INSTANCE;

    /**
     * Ids come back in directory order, followed by the twelve bundled ids. A stored id that is
     * also bundled, or an id present as both .jpg and .nomedia, appears more than once and so is
     * drawn more often. The list is empty only when no context is available.
     */
    private ArrayList getImageIds(Context context) {
        ArrayList ids = new ArrayList<Integer>();
        if (context == null) {
            context = BibleApplication.getAppContext();
        }
		if (context == null)
			return ids;
		

        File file = context.getFilesDir();
        if (file != null) {
            String[] files = file.list();
            // File.list returns null when the directory cannot be listed; in that case the method
            // goes straight to the bundled ids.
            if (files != null) {
                for (String fileName : files) {
                    if (
                            (fileName.startsWith("contemporary_english_bible_img_") && fileName.endsWith(".jpg"))
                                    || (fileName.startsWith("contemporary_english_bible_img_") && fileName.endsWith(".nomedia"))
                    ) {
                        try {
                            // Example: "contemporary_english_bible_img_214.jpg" splits on dots to
                            // "contemporary_english_bible_img_214", then on underscores, and the
                            // last part "214" is parsed to 214.
                            String[] nameParts = fileName.split("[.]", 0);
                            if (nameParts.length > 0) {
                                String id = nameParts[0];
                                String[] idNumbers = id.split("_", 0);
                                if (idNumbers.length > 0) {
                                    id = idNumbers[idNumbers.length - 1];
                                    ids.add(Integer.parseInt(id));
                                }
                            }
                        } catch (NumberFormatException ex) {
                            // A name whose last part is not a number, such as one ending in
                            // "_img_x.jpg", is logged to Crashlytics and skipped, and the scan
                            // goes on.
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                }
            }
        }
        // Images bundled with the app are always available
        List<Integer> imageIds = Arrays.asList(11, 200, 214, 221, 255, 3, 30, 49, 6, 61, 74, 1);
        ids.addAll(new ArrayList<>(imageIds));
        return ids;
    }

    /**
     * Returns 0 only without a context; otherwise it returns an id of at least 1.
     * BibleApplication.recentImageIds is the shared list of recent picks and is updated on every call.
     */
    public int randomImageId(Context context) {
        if (context == null) {
            context = BibleApplication.getAppContext();
        }
        if (context == null) {
            return 0;
        }
        // recentIds is a list view backed by the shared array. It is read here, before the array
        // is shifted, so it holds the picks made before this call.
        List<Integer> recentIds = Arrays.asList(BibleApplication.recentImageIds);
        ArrayList imageIds = getImageIds(context);
        // selected stays 0 when nothing could be drawn, and the checks below treat 0 as "nothing
        // picked".
        int size = imageIds.size(), selected = 0;
        if (size != 0) {
            // The index is drawn by AdConsentStore.randomInt with the bounds 0 and size - 1.
            int index = AdConsentStore.INSTANCE.randomInt(0, size - 1);
            selected = imageIds.get(index) != null ? (int) imageIds.get(index) : 0;
        }
        // Retry a few times to avoid recently shown images
        if (recentIds.contains(selected) || selected == 0) {
            // This allows up to ten more draws. The loop stops at the first id that is neither
            // recent nor 0; if every draw hits a recent id, the last draw is kept, so a recent id
            // can still be returned.
            for (int i = 0; i < 10; i++) {
                int index = AdConsentStore.INSTANCE.randomInt(0, size - 1);
                if (imageIds.get(index) != null) {
                    selected = (int) imageIds.get(index);
                    if (!recentIds.contains(selected) && selected != 0) {
                        break;
                    }
                }
            }
        }
        // 1 is the last resort when no usable id was drawn.
        if (selected == 0) {
            selected = 1;
        }
        // Remember the chosen image at the front of the recent list
        for (int i = BibleApplication.recentImageIds.length - 1; i > 0; i--) {
            BibleApplication.recentImageIds[i] = BibleApplication.recentImageIds[i - 1];
        }
        BibleApplication.recentImageIds[0] = selected;
        return selected;
    }

    /**
     * Lookup order: first a drawable resource named contemporary_english_bible_img_<id>; then a
     * file in the files directory named after the package, with dots turned into underscores, plus
     * _img_<id> and .nomedia or .jpg; and last DrawableIds.default_image.
     */
    public Drawable getImageDrawable(Context context, int id) {
        if (context == null) {
            context = BibleApplication.getAppContext();
        }
        if (context == null) {
            return null;
        }
        Drawable img = null;
        try {
            // getIdentifier returns 0 when no resource of that name and type exists, which sends
            // the lookup on to the files directory.
            int drawableId = context.getResources().getIdentifier("contemporary_english_bible_img_" + id, "drawable", context.getPackageName());
            if (drawableId != 0) {
                img = ResourcesCompat.getDrawable(context.getResources(), drawableId, null);
            } else {
                AppUtils utils = AppUtils.INSTANCE;
                // For example, package a.b.c and id 7 give "a_b_c_img_7.nomedia".
                String fName = context.getPackageName().replace(".", "_") + "_img_" + id + ".nomedia";
                boolean fileExists = utils.fileExists(context, fName);
                // A picture kept as .jpg, which getImageIds lists as well, is read when there is no .nomedia.
                if (!fileExists) {
                    fName = fName.replace(".nomedia", ".jpg");
                    fileExists = utils.fileExists(context, fName);
                }
                if (fileExists) {
                    String path = context.getApplicationContext().getFilesDir() + "/" + fName;
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    img = new BitmapDrawable(context.getResources(), bitmap);
                } else {
                    img = ResourcesCompat.getDrawable(context.getResources(), DrawableIds.default_image, null);
                }
            }
            // Covers a lookup that produced no drawable at all.
            if (img == null) {
                img = ResourcesCompat.getDrawable(context.getResources(), DrawableIds.default_image, null);
            }
        } catch (Resources.NotFoundException ex) {
            // A resource id that cannot be loaded is logged and replaced by the default image.
            FirebaseCrashlytics.getInstance().recordException(ex);
            img = ResourcesCompat.getDrawable(context.getResources(), DrawableIds.default_image, null);
        }
        return img;
    }

    /**
     * Returns null for a null view, or for one that has no width or height yet, for example before
     * layout. Otherwise it returns an ARGB_8888 bitmap the size of the view.
     */
    public Bitmap captureView(View view) {
        Bitmap bitmap = null;
        if (view == null)
            return null;
        int width = view.getWidth();
        int height = view.getHeight();
        if (width > 0 && height > 0) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Drawable bgDrawable = view.getBackground();
            // The background, or plain white when there is none, is painted first. Areas the view
            // leaves transparent then come out opaque, which matters once the bitmap is saved as a
            // JPEG.
            if (bgDrawable != null)
                bgDrawable.draw(canvas);
            else
                canvas.drawColor(Color.WHITE);
            view.draw(canvas);
        }
        return bitmap;
    }

    public Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null)
            return null;
        Bitmap bitmap = null;

        // A BitmapDrawable hands back its own bitmap rather than a copy, so later changes to the
        // result show in the drawable too.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        }

        // Drawables without an intrinsic size report -1, as a ColorDrawable does. Each missing
        // dimension becomes 1, which can give a 1x1 bitmap.
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int width = intrinsicWidth <= 0 ? 1 : intrinsicWidth;
        int intrinsicHeight = drawable.getIntrinsicHeight();
        bitmap = Bitmap.createBitmap(width, intrinsicHeight > 0 ? intrinsicHeight : 1, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // The bounds are set to the whole bitmap so the drawable fills it, and the drawable keeps
        // these bounds after the call.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * From Android Q the image goes through MediaStore and is placed under Pictures/app name only
     * when saveGallery is set; foldername is not used there. Before Q it is written as foldername
     * + ".jpg" under Pictures/app name, or directly in Pictures when that folder cannot be made.
     * Returns null when no URI could be obtained.
     * It is null as well when the image could not be written.
     */
    public Uri saveImage(Context context, Bitmap bitmap, boolean saveGallery, String title, String date, String fileName, String foldername) {
        if (context == null) {
            context = BibleApplication.getAppContext();
        }
        if (context == null) {
            return null;
        }
        Uri finalUri = null;

        String appName = context.getResources().getString(StringResIds.app_name);
        // foldername must not be null. An empty one becomes the package name, a dash and
        // randomInt(1, 10000), for example "a.b.c-4821"; it only names the file before Q.
        if (foldername.isEmpty()) {
            foldername = context.getPackageName() + "-" + AdConsentStore.INSTANCE.randomInt(1, 10000);
        }

        ContentValues value = new ContentValues();

        value.put(MediaStore.MediaColumns.TITLE, title);
        value.put(MediaStore.Images.ImageColumns.DESCRIPTION, date);
        value.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        value.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // MediaStore keeps DATE_ADDED in seconds, while DATE_TAKEN below is in milliseconds.
        value.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            value.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, appName);
            value.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, appName);
            value.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
            // Without saveGallery no RELATIVE_PATH is set, and MediaStore chooses where the image
            // goes.
            if (saveGallery) {
                value.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/" + appName);
            }
            Uri insertUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            try {
                // When the row cannot be created, finalUri stays null and nothing is written.
                finalUri = context.getContentResolver().insert(insertUri, value);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Analytics.INSTANCE.logEvent("Utils", "Image final uri", "Error: " + ex);
            }
        } else {
            // Before Q no MediaStore row is inserted. value is kept only so its DATA path can be
            // handed to the media scanner after the write.
            File pathImageAppName = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/" + appName);
            if (!pathImageAppName.exists()) {
                if (!pathImageAppName.mkdirs()) {
                    pathImageAppName = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString());
                }
            }
            File imageFile = new File(pathImageAppName, "/" + foldername + ".jpg");
            value.put(MediaStore.MediaColumns.DATA, imageFile.getAbsolutePath());
            // A FileProvider with the authority package name + ".provider" has to cover this path,
            // or getUriForFile throws, and that exception is not caught here.
            finalUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", imageFile);
        }

        if (finalUri != null) {
            OutputStream out = null;
            try {
                // Both branches are written through the content resolver: a MediaStore URI from Q,
                // a FileProvider URI before it.
                out = context.getContentResolver().openOutputStream(finalUri);
                if (out != null) {
                    // Written as JPEG at quality 90. On a write error the stream is closed, the
                    // row or file removed and null returned (see the catch below).
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();
                    String[] mimeTypes = {"image/jpeg", "image/png"};
                    try {
                        // The listener does nothing and the scan runs asynchronously, so saveImage
                        // returns without waiting for it.
                        MediaScannerConnection.OnScanCompletedListener scanListener = new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        };
                        // Before Q the file is scanned by its path now that it is written.
                        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? finalUri.toString() : value.getAsString(MediaStore.MediaColumns.DATA)}, mimeTypes, scanListener);
                    } catch (IllegalStateException ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        Analytics.INSTANCE.logEvent("Utils", "Media scanner", "Error: " + ex);
                    }
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Analytics.INSTANCE.logEvent("Utils", "Save image", "Error: " + ex);
                // No empty or partial picture is left behind, and no URI is returned for it.
                try {
                    if (out != null) out.close();
                    // For a FileProvider URI the delete removes the file; for a MediaStore URI it
                    // removes the inserted row. Any failure in this cleanup is ignored.
                    context.getContentResolver().delete(finalUri, null, null);
                } catch (Exception ignored) {
                }
                finalUri = null;
            }
        }
        return finalUri;
    }

}
