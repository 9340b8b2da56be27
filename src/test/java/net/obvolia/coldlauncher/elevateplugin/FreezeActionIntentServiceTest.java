/*
 * Robolectric tests that drive FreezeActionIntentService with intents carrying ROOT_ACTION and
 * PACKAGE_NAME_SET extras, then check each package's enabled setting, the last background kill,
 * the next started activity and the latest toast. The helpers add launchable packages to the
 * shadow package manager, run one request, and read back the enabled state. The nested class runs
 * a single request taken from system properties and prints the same results.
 */
package net.obvolia.coldlauncher.elevateplugin;

import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class FreezeActionIntentServiceTest {
    private static final String A = "a.b", B = "c.d";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Adds pn.Main and maps a launcher query limited to pn onto it, so the package counts as
     * installed and launchable.
     */
    static void install(String pn) {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = pm.addActivityIfNotPresent(new ComponentName(pn, pn + ".Main"));
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pn), main);
    }

    /**
     * handleIntent runs the request on the calling thread, so assertions right after it see the
     * result.
     */
    static void send(int action, String... pnSet) {
        Robolectric.buildIntentService(FreezeActionIntentService.class,
                new Intent().putExtra("ROOT_ACTION", action).putExtra("PACKAGE_NAME_SET", pnSet)).create().handleIntent();
    }

    static int state(String pn) {
        return app().getPackageManager().getApplicationEnabledSetting(pn);
    }

    @Test
    public void freezeDisablesAndKillsEachPackage() {
        install(A);
        install(B);
        send(1, A, B);
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(A));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(B));
        // The shadow keeps only the latest kill, so B, last in the set, is expected.
        assertEquals(B, shadowOf(app().getSystemService(ActivityManager.class)).getBackgroundPackage());
    }

    @Test
    public void defrostEnablesPackage() {
        install(A);
        // Freezing first gives the defrost a disabled state to undo.
        send(1, A);
        send(2, A);
        assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, state(A));
    }

    @Test
    public void launchEnablesAndStartsPackage() {
        install(A);
        send(1, A);
        send(4, A);
        assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, state(A));
        // The activity queue is popped, so this reads the first start.
        assertEquals(A, shadowOf(app()).getNextStartedActivity().getPackage());
    }

    @Test
    public void badRequestsChangeNothing() {
        install(A);
        send(1, A);
        // B is never installed here, so the last call cannot launch. A must stay disabled through
        // all three calls.
        send(2, (String[]) null);
        send(4, A, B);
        send(4, B);
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(A));
        assertEquals(app().getString(R.string.toast_launch_app_failed), ShadowToast.getTextOfLatestToast());
    }

    // Stand-in for the calling launcher app, run from the README
    @RunWith(RobolectricTestRunner.class)
    public static class CallingAppStandIn {
        @Test
        public void call() {
            // The installed property is required, and a missing one throws here.
            String[] installed = System.getProperty("installed").split(",");
            String packages = System.getProperty("packages");
            for (String pn : installed)
                install(pn);
            ShadowLog.stream = System.out;
            // A missing action becomes 0. Missing packages send a null set.
            send(Integer.getInteger("action", 0), packages == null ? null : packages.split(","));
            for (String pn : installed)
                System.out.println(pn + ": " + state(pn));
            // Each part prints null when nothing happened.
            System.out.println("killed: " + shadowOf(app().getSystemService(ActivityManager.class)).getBackgroundPackage()
                    + "\nstarted: " + shadowOf(app()).getNextStartedActivity() + "\ntoast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
