package contemporary.english.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import contemporary.english.bible.playedsajzf.ShadowProlo;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import run.AppLauncher;

/** Firebase is up from the start, as on a device: the screens' error paths record through Crashlytics. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseStartTest {
    // Crashlytics keeps each recorded exception as an event file of the open session until it is sent.
    private static int recordedEvents(Context context) {
        File[] sessions = new File(context.getFilesDir(), ".crashlytics.v3/" + context.getPackageName() + "/open-sessions").listFiles();
        int events = 0;
        for (File session : sessions == null ? new File[0] : sessions) {
            String[] names = session.list((dir, name) -> name.startsWith("event"));
            events += names == null ? 0 : names.length;
        }
        return events;
    }

    private static boolean showsBooks(Activity activity) {
        return activity instanceof MainActivity && ((GridView) activity.findViewById(R.id.first_grid)).getAdapter() != null;
    }

    @Test
    public void withTheServersUnreachableTheFailedFetchIsRecordedAndTheBooksShow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppLauncher.announceValidatedNetwork(context); // the network is up, but no local server listens
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ActivityController<? extends Activity> front = AppLauncher.start(ShadowProlo.class, launch);
        // First start: the import installs the bundled Bible, the launcher opens the book grid; each screen
        // fetches the translations list, whose failure (connection refused) goes to Crashlytics.
        for (int i = 0; i < 240 && !(showsBooks(front.get()) && recordedEvents(context) > 0); i++) {
            Thread.sleep(250);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent next = Shadows.shadowOf(front.get()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                front = AppLauncher.start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            }
        }
        assertTrue(recordedEvents(context) > 0);
        assertTrue(showsBooks(front.get()));
        assertEquals(66, ((GridView) front.get().findViewById(R.id.first_grid)).getAdapter().getCount());
    }
}
