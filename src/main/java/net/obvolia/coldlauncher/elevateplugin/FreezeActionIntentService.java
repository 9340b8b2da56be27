/*
 * Disables, re-enables or re-enables and launches apps named in an incoming intent, chosen by an
 * integer action code. onHandleIntent fetches the ActivityManager and PackageManager into fields
 * on each intent and only then dispatches, so the private helpers depend on it having run first.
 * Every action is gated by isPackageSetInvalid, and launching also requires exactly one package.
 */
package net.obvolia.coldlauncher.elevateplugin;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

public class FreezeActionIntentService extends IntentService {
    /**
     * Set only in onHandleIntent, so it stays null until the first non-null intent arrives.
     */
    private ActivityManager activityManager;
    private PackageManager packageManager;

    public FreezeActionIntentService() {
        super("FreezeActionIntentService");
    }

    // ------------------------------
    // Freezing mechanism
    // ------------------------------
    private void launchPackage(String packageName) {
        Log.i("ColdLauncherPlugin", "Running: " + packageName);

        try {
            // The app is re-enabled before its launch intent is requested, so a previously frozen
            // app can be started.
            packageManager.setApplicationEnabledSetting(packageName,
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
            Intent i = packageManager.getLaunchIntentForPackage(packageName);

            // A missing launch intent is thrown here so it reaches the same failure toast as an
            // unknown package name.
            if (i == null)
                throw new IllegalArgumentException();

            startActivity(i);
        } catch (IllegalArgumentException ie) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.toast_launch_app_failed), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private void freezePackages(String[] pnSet) {
        for (String pn : pnSet) {
            try {
                Log.i("ColdLauncherPlugin", "Freezing: " + pn);

                // Background processes are killed before the package is disabled.
                activityManager.killBackgroundProcesses(pn);
                // An IllegalArgumentException for one package is swallowed, so the loop still
                // handles the remaining packages.
                packageManager.setApplicationEnabledSetting(pn,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
            } catch (IllegalArgumentException ie) {
            }
        }
    }

    /**
     * Returns true for a null array, or when allowOnlySingle is set and the length isn't 1. For
     * example, a two-name array is valid for freeze but invalid for launch, and an empty array
     * passes when allowOnlySingle is false, leaving the loops with nothing to do.
     */
    private boolean isPackageSetInvalid(String[] pnSet, boolean allowOnlySingle) {
        boolean invalid = true;

        if (pnSet == null)
            Log.e("ColdLauncherPlugin", "pnSet is null");
        else if (allowOnlySingle && (pnSet.length != 1))
            Log.e("ColdLauncherPlugin", "pnSet.length != 1");
        else
            invalid = false;

        return invalid;
    }

    private void defrostPackages(String[] pnSet) {
        for (String pn : pnSet) {
            try {
                Log.i("ColdLauncherPlugin", "Defrosting: " + pn);

                packageManager.setApplicationEnabledSetting(pn,
                        PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
            } catch (IllegalArgumentException ie) {
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            packageManager = getPackageManager();

            String[] pnSet = intent.getStringArrayExtra("PACKAGE_NAME_SET");
            // A missing ROOT_ACTION yields 0, which falls to the default case and does nothing.
            int rootAction = intent.getIntExtra("ROOT_ACTION", 0);

            // 1 = freeze, 2 = defrost, 4 = launch
            switch (rootAction) {
                case 1:
                    if (!isPackageSetInvalid(pnSet, false))
                        freezePackages(pnSet);
                    break;

                case 2:
                    if (!isPackageSetInvalid(pnSet, false))
                        defrostPackages(pnSet);
                    break;

                case 4:
                    if (!isPackageSetInvalid(pnSet, true))
                        launchPackage(pnSet[0]);
                    break;

                default:
                    break;
            }
        }
    }
}
