package com.selrolia.offlinefruitvegpos;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.app.VerifyScreen;
import com.selrolia.offlinefruitvegpos.app.base.MainMenuPopupList;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.db.DatabaseHelper;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;
import com.selrolia.offlinefruitvegpos.hardware.scale.bt.service.B_SerialService;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.service.SerialService;

import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app as a device would: from the launcher, through "Use Demo",
 * the tabs and the menus. Each test gets a fresh database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public abstract class AppTest {

    @Before
    public void freshApp() throws Exception {
        setStatic(DatabaseHelper.class, "helper", null);
        setStatic(DaoService.class, "daoService", null);
        setStatic(DaoService.class, "dbHelper", null);
        setStatic(DaoService.class, "myDirObserver", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        hostServices();
    }

    /**
     * What the system does at start and on bindService: runs the manifest's start-up provider
     * (WorkManager), creates the app's services and hands their binders over.
     */
    public static void hostServices() {
        WorkManagerImpl.setDelegate(null);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.selrolia.offlinefruitvegpos.androidx-startup");
        for (Class<? extends Service> cls : Arrays.asList(SerialService.class, B_SerialService.class)) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
            Service service = Robolectric.buildService(cls, intent).create().get();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, intent.getComponent(), service.onBind(intent));
        }
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the app starts another activity (or the wait runs out). */
    protected static Intent nextStarted(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null || System.currentTimeMillis() > end) return next;
            Thread.sleep(50);
        }
    }

    /** Builds the activity the app started last, as the system would. */
    protected static <T extends Activity> T follow(Class<T> expected) throws Exception {
        Intent next = nextStarted(10000);
        assertNotNull("no activity was started", next);
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(cls, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return expected.cast(a);
    }

    /** The launcher activity of the manifest. */
    protected static Activity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Splash, licence screen, "Use Demo": the sell screen after its first-run restore. */
    protected static SellActivity startDemo() throws Exception {
        launch();
        VerifyScreen verify = follow(VerifyScreen.class);
        verify.findViewById(R.id.btnLogindemo).performClick();
        follow(SellActivity.class);
        return follow(SellActivity.class);
    }

    /** Opens the tab's menu on a base screen and taps the row with this title. */
    protected static void menu(Activity base, int tabId, String title) {
        base.findViewById(tabId).performClick();
        idle();
        ListView lv = (ListView) MainMenuPopupList.popUpView.findViewById(R.id.expandableListView);
        for (int p = 0; p < lv.getAdapter().getCount(); p++) {
            if (!lv.getAdapter().isEnabled(p)) continue;
            View row = lv.getAdapter().getView(p, null, lv);
            if (title.equals(((TextView) row.findViewById(R.id.txtMenuTitle)).getText().toString())) {
                lv.performItemClick(row, p, p);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu row " + title);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown view under root whose text is the given text. */
    protected static View findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = findText(g.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
