package com.zalsavio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.zalsavio.android.countryhelper;
import com.zalsavio.verifypermission.PermissionActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity game's part, with Robolectric as Android's host: it calls each plug-in with the
 * game's Activity and prints what reaches Unity. Properties: -Dpermissions (comma-separated),
 * -Dallow (the ones the player allows), -Dcallback, -Dnetwork (the network country).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    /**
     * Index of the first "UnityPlayer" log entry not yet printed; it persists between
     * printUnityMessages calls so each call prints only newer messages.
     */
    private int printed;

    @Test
    public void run() {
        // setup() takes the Activity through create, start and resume, so it is live and visible
        // as a game's Activity would be.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        String network = System.getProperty("network");
        // Without -Dnetwork the shadow TelephonyManager keeps its own default network country.
        if (network != null) {
            shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(network);
        }
        System.out.println("country: " + countryhelper.getInstance().getCountry(activity));

        String[] permissions = names("permissions");
        for (String permission : permissions) {
            System.out.println(permission + ": hasPermission " + PermissionActivity.hasPermission(activity, permission)
                    + ", shouldShowRequestPermission " + PermissionActivity.shouldShowRequestPermission(activity, permission));
        }
        // A missing -Dcallback becomes "", which PermissionActivityTest shows routes the answer to
        // permissionRequestCallbackInternal.
        PermissionActivity.grantPermission(activity, permissions, System.getProperty("callback", ""));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        // Null when no system prompt was opened, as happens when the app already holds every named
        // permission.
        if (prompt != null) {
            String[] asked = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            List<String> allowed = Arrays.asList(names("allow"));
            // One result per asked name, granted only if -Dallow lists it; asked [CAMERA,
            // RECORD_AUDIO] with -Dallow=android.permission.CAMERA gives [PERMISSION_GRANTED,
            // PERMISSION_DENIED].
            int[] results = new int[asked.length];
            for (int i = 0; i < asked.length; i++) {
                results[i] = allowed.contains(asked[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            System.out.println("system prompt for " + Arrays.toString(asked) + ", allowed " + allowed);
            // Returns RESULT_OK to whoever started this intent, as the system's permission screen
            // would; the idle that follows lets the resulting callback reach Unity.
            shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            shadowOf(Looper.getMainLooper()).idle();
        }
        printUnityMessages();

        // The last argument is the permission that the button passes on; it reaches Unity as the
        // bare name, not as JSON.
        PermissionActivity.showDialog(activity, "Camera", "The camera takes photos of your dinosaur.", "OK",
                "PermissionGranter", "onExplained", "android.permission.CAMERA");
        // Robolectric tracks the most recently shown dialog, which here is the one showDialog just
        // created.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog shown, cancellable " + shadowOf(dialog).isCancelable() + "; pressing its button");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        printUnityMessages();

        // Passing false keeps the Activity running; true would also finish it.
        PermissionActivity.OpenSettings(activity, false);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        System.out.println("settings page: " + settings.getAction() + " " + settings.getData());
    }

    /** The comma-separated names in a system property; none when it is not given. */
    private static String[] names(String property) {
        String value = System.getProperty(property, "");
        // The isEmpty check matters because splitting an empty string yields one empty name, not
        // none.
        return value.isEmpty() ? new String[0] : value.split(",");
    }

    /** Prints the messages that Unity's stand-in received since the last call. */
    private void printUnityMessages() {
        // The log for this tag accumulates for the whole test, so printed is needed to skip
        // entries already shown.
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("UnityPlayer");
        for (; printed < messages.size(); printed++) {
            System.out.println("to Unity: " + messages.get(printed).msg);
        }
    }
}
