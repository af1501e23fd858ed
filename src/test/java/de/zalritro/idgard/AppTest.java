package de.zalritro.idgard;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import de.zalritro.idgard.activity.LoginActivity;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.preference.UserPreference;
import de.zalritro.idgard.service.BoxSyncService;
import de.zalritro.idgard.sync.SyncManager;
import de.zalritro.idgard.transporter.IIdgardServices;
import de.zalritro.idgard.transporter.IdgardServices;
import de.zalritro.idgard.utils.AppDefaults;
import de.zalritro.idgard.utils.AppPref;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.BoxDataManager;
import de.zalritro.idgard.utils.FavFileDataManager;
import de.zalritro.idgard.utils.RecentFileDataManager;
import de.zalritro.idgard.utils.UploadFileDataManager;
import okhttp3.OkHttpClient;
import okhttp3.internal.platform.Platform;
import stub.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the stand-in server (stubs/server): the server runs once per JVM,
 * its state is back at the seed before each test, and Retrofit posts callbacks to the main looper.
 */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {

    /** Starts the server outside any sandbox and keeps package stub out of the sandbox, so tests see the live state. */
    public static class Runner extends RobolectricTestRunner {
        static {
            try {
                StubServer.start();
            } catch (Exception e) {
                throw new ExceptionInInitializerError(e);
            }
            // okhttp outside the sandbox (server, plain tests) keeps the JVM platform; the sandbox's okhttp and Retrofit,
            // loaded later, take the Android one and post callbacks to the main looper
            Platform.get();
            System.setProperty("java.vm.name", "Dalvik");
        }

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        /** The class entry only sets this configuration apart (Robolectric compares classes, not packages, to share sandboxes). */
        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("stub.").doNotAcquireClass(StubServer.class).build();
        }
    }

    @Before
    public void resetServer() throws IOException {
        StubServer.reset();
    }

    /** The app's singletons (and FileProvider's cache of roots) outlive a test in the shared sandbox, holding the last test's stores and session. */
    @Before
    public void resetApp() throws ReflectiveOperationException {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        for (Class<?> c : new Class<?>[]{AppPref.class, BoxDataManager.class, UserPreference.class, FavFileDataManager.class,
                RecentFileDataManager.class, UploadFileDataManager.class, IdgardServices.class})
            for (Field f : c.getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() != IdgardServices.class) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
        AppUtils.SERVER_SECURITY_LEVEL = AppUtils.SECURITY_LEVEL_LOW;
        AppUtils.isOfflineAuthorized = false;
        AppDefaults.high_security = false;
        MainActivity.isOfflineMode = false;
        MainActivity.userinfo = null;
        MainActivity.userSetting = null;
        MainActivity.unreadItemsList = null;
        SyncManager.syncmap.clear();
        // Robolectric's disk has no free space unless told some; the sync checks it
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    /**
     * What a test leaves running (a stopped sync ends its current transfer, say) ends within it: else it would come back
     * in the next test, after the reset, and bind the app's singletons to this test's stores.
     */
    @After
    public void settle() throws Exception {
        Field client = IdgardServices.class.getDeclaredField("okHttpClient");
        client.setAccessible(true);
        long start = System.currentTimeMillis();
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() - start < 10_000; ) {
            shadowOf(Looper.getMainLooper()).idle();
            OkHttpClient c = (OkHttpClient) client.get(null);
            boolean busy = c != null && c.dispatcher().runningCallsCount() > 0
                    || Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey() != Thread.currentThread()
                    && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith("de.zalritro.idgard.")));
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }

    /** bindService under Robolectric hands over no binder unless told one: the app's own sync service's. */
    @Before
    public void bindSyncService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BoxSyncService.class),
                Robolectric.buildService(BoxSyncService.class).create().get().onBind(null));
    }

    /** Logs in on the launcher activity as a user does; returns the main screen that the login opens. */
    protected static MainActivity login(String user, String password) throws InterruptedException {
        return login(user, password, null);
    }

    /** The same, on a login screen opened by the given intent (a join link, say). */
    protected static MainActivity login(String user, String password, Intent intent) throws InterruptedException {
        return mainScreen(user, password, intent).get();
    }

    /** The same, with the main screen's controller, to stop or restart it. */
    protected static ActivityController<MainActivity> mainScreen(String user, String password, Intent intent) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.et_user_name)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent main = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    /**
     * Until the next test, the app's calls of that server method are what {@code to} makes of the server's interface and
     * the call's arguments: a call cancelled at once fails as a lost connection does. Needs the services made (a login).
     */
    protected static void reroute(String method, BiFunction<IIdgardServices, Object[], Object> to) throws ReflectiveOperationException {
        Field f = IdgardServices.class.getDeclaredField("iIdgardServices");
        f.setAccessible(true);
        IIdgardServices real = (IIdgardServices) f.get(null);
        f.set(null, Proxy.newProxyInstance(real.getClass().getClassLoader(), new Class<?>[]{IIdgardServices.class},
                (p, m, a) -> m.getName().equals(method) ? to.apply(real, a) : m.invoke(real, a)));
    }

    /** A view of the tree shows the text. */
    protected static boolean shows(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Presses a button of the latest alert dialog. */
    protected static void press(int which) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        waitFor(() -> true);
    }

    /** Idles the main looper (background threads run meanwhile) until the condition holds; fails after 10 s. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met within 10 s");
    }
}
