package no.melnebex.hseq.fairwind;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melnebex.hseq.models.SidebarModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

import reportserver.ReportServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would: the report server stand-in on a free port, the manifest's
 * launcher activity, a login with -Dhseq.user / -Dhseq.password, and prints the side menu.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dhseq.user=demo -Dhseq.password=demo123
 * Its static helpers drive the app's start for the tests as well.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        ReportServer server = startServer();
        try {
            Activity login = launch();
            Activity master = login(login, System.getProperty("hseq.user", ""), System.getProperty("hseq.password", ""));
            if (master == null) {
                System.out.println("Login failed: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
                return;
            }
            System.out.println("Logged in; side menu:");
            ListView list = menu(master);
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                TextView title = (TextView) adapter.getView(i, null, list).findViewById(R.id.tvTitle);
                System.out.println("  " + title.getText());
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Starts the server stand-in on a free port and points the app at it. FileProvider keeps the
     * files folder of the first test that used it in a static cache; each test has its own folder.
     */
    public static ReportServer startServer() throws Exception {
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        ReportServer server = new ReportServer();
        server.start(0);
        System.setProperty("hseq.baseDomain", "http://localhost:" + server.getPort() + "/");
        return server;
    }

    /** Starts the manifest's launcher activity and returns the screen it opens. */
    public static Activity launch() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        android.content.pm.ActivityInfo info = ctx.getPackageManager().resolveActivity(main, 0).activityInfo;
        final Activity splash = open(main.setClassName(ctx, info.name));
        idleUntil(splash::isFinishing);
        return open(lastStarted());
    }

    /** Types the credentials and taps Next; returns MasterActivity with its side menu, or null. */
    public static Activity login(final Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        org.robolectric.shadows.ShadowToast.reset();
        login.findViewById(R.id.b_next).performClick();
        idleUntil(() -> login.isFinishing() || org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        if (!login.isFinishing()) return null;
        final Activity master = open(lastStarted());
        idleUntil(() -> master.findViewById(R.id.menu_frame).findViewById(R.id.listView) != null
                && menu(master).getAdapter() != null);
        // the main screen logs in again in the background; what it stores is awaited, so a test's own settings stay
        idleUntil(() -> !loginAgainRunning());
        return master;
    }

    private static boolean loginAgainRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement e : stack)
                if (e.getClassName().equals("com.melnebex.hseq.HSEQFragment$LoadLoginThread")) return true;
        return false;
    }

    /** Logs in as demo from the launcher; returns MasterActivity. */
    public static Activity loginDemo() {
        return login(launch(), "demo", "demo123");
    }

    /** The side menu's list (the content screen may have a list with the same id). */
    public static ListView menu(Activity master) {
        return (ListView) master.findViewById(R.id.menu_frame).findViewById(R.id.listView);
    }

    /** Taps the side menu entry of the module with that id. */
    public static void tapModule(Activity master, String moduleId) {
        ListView menu = menu(master);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (moduleId.equals(((SidebarModule) menu.getAdapter().getItem(i)).getId())) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            }
        }
    }

    /** Opens the module from the side menu; waits until its fragment, with its view, is the content, and returns it. */
    public static <T extends Fragment> T openModule(Activity master, String moduleId, Class<T> type) {
        tapModule(master, moduleId);
        idleUntil(() -> type.isInstance(content(master)) && content(master).getView() != null);
        return type.cast(content(master));
    }

    /** The fragment MasterActivity shows as its content. */
    public static Fragment content(Activity master) {
        return ((FragmentActivity) master).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Starts the activity the app asked for with startActivityForResult, and returns it. */
    public static <T extends Activity> T openForResult(Activity from, Class<T> type, ShadowActivity.IntentForResult[] out) {
        out[0] = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), out[0].intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, out[0].intent).setup().get();
    }

    /** Hands the result of the finished activity back to the one that asked for it. */
    public static void back(Activity to, ShadowActivity.IntentForResult request, Activity from) {
        shadowOf(to).receiveResult(request.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Dispatches one touch event at (x, y) to the view. */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The last of the app's activities started so far (permission requests are skipped; the list is emptied). */
    public static Intent lastStarted() {
        Intent last = null;
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null) last = i;
        }
        return last;
    }

    /** The mail in the last chooser the app started so far, or null (the list is emptied). */
    public static Intent lastMail() {
        Intent mail = null;
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CHOOSER.equals(i.getAction())) mail = i.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        return mail;
    }

    /** Runs the main looper until the condition holds, while background threads go on (20 s at most). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The server stand-in around each test: started before the test class's own @Before, stopped after. */
    public abstract static class WithServer {

        protected ReportServer server;

        @Before
        public void startTheServer() throws Exception {
            server = startServer();
        }

        @After
        public void stopTheServer() {
            server.stop();
        }
    }
}
