package com.zalsavio.verifypermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest
{
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

    private Activity activity;

    @Before
    public void setUp() {
        // A fresh Activity per test, so fragments and started intents never carry over between
        // tests.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** What reached Unity's stand-in, as "gameObject.method message". */
    private static List<String> unityMessages() {
        // Each entry has the form "gameObject.method message", so the game object, the method and
        // the payload can all be asserted at once.
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Answers the system prompt that the fragment opened, as the player would. */
    private void answerPrompt(String[] names, int[] results) {
        // The request only starts once queued main-thread work runs, so without this idle no
        // started request would be found.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Robolectric routes the result to whatever started this intent, as the real system would
        // after the player answers.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantPermissionSendsTheDeniedNamesAndRemovesItsFragment() {
        PermissionActivity.grantPermission(activity, new String[] {CAMERA, AUDIO}, "onPermissions");
        // CAMERA granted and RECORD_AUDIO denied gives the result PERMISSION_DENIED with rejects
        // listing only RECORD_AUDIO.
        answerPrompt(new String[] {CAMERA, AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertEquals(List.of("PermissionGranter.onPermissions "
                        + "{\"result\":\"PERMISSION_DENIED\",\"rejects\":[\"android.permission.RECORD_AUDIO\"]}"),
                unityMessages());
        // Once the answer is delivered, no fragment stays attached to the Activity.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void grantPermissionSendsGrantedWhenAllAreAllowed() {
        PermissionActivity.grantPermission(activity, new String[] {CAMERA}, "onPermissions");
        answerPrompt(new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});

        // When every name is granted, the message has no "rejects" key at all.
        assertEquals(List.of("PermissionGranter.onPermissions {\"result\":\"PERMISSION_GRANTED\"}"), unityMessages());
    }

    @Test
    public void anInterruptedPromptAnswersDenied() {
        PermissionActivity.grantPermission(activity, new String[] {CAMERA}, "onPermissions");
        // Empty names and results, as the system returns when a prompt is interrupted, still
        // answer denied, but with an empty "rejects" array rather than none.
        answerPrompt(new String[0], new int[0]);

        assertEquals(List.of("PermissionGranter.onPermissions {\"result\":\"PERMISSION_DENIED\",\"rejects\":[]}"),
                unityMessages());
    }

    @Test
    public void heldPermissionsAnswerGrantedAtOnceToTheDefaultMethod() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // An empty method name sends the answer to permissionRequestCallbackInternal on the
        // default game object.
        PermissionActivity.grantPermission(activity, new String[] {CAMERA}, "");
        shadowOf(Looper.getMainLooper()).idle();

        // Since the app already holds CAMERA, no prompt is started and the answer is granted at
        // once.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(List.of("PermissionGranter.permissionRequestCallbackInternal {\"result\":\"PERMISSION_GRANTED\"}"),
                unityMessages());
    }

    @Test
    public void aNullArrayAnswersDeniedWithoutRejects() {
        PermissionActivity.grantPermission(activity, null, "onPermissions");

        // This is checked without idling the looper, so a null array is answered synchronously, as
        // denied and with no "rejects" key.
        assertEquals(List.of("PermissionGranter.onPermissions {\"result\":\"PERMISSION_DENIED\"}"), unityMessages());
    }

    @Test
    public void hasPermissionFollowsWhatTheAppHolds() {
        assertFalse(PermissionActivity.hasPermission(activity, CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertTrue(PermissionActivity.hasPermission(activity, CAMERA));
    }

    @Test
    public void shouldShowRequestPermissionAsksTheSystem() {
        // Only CAMERA's rationale flag is set; RECORD_AUDIO keeps the default of false.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);

        assertTrue(PermissionActivity.shouldShowRequestPermission(activity, CAMERA));
        assertFalse(PermissionActivity.shouldShowRequestPermission(activity, AUDIO));
    }

    @Test
    public void showDialogIsNotCancellableAndItsButtonSendsThePermission() {
        // The arguments are title, message, button text, game object, method and the permission
        // that the button passes on.
        PermissionActivity.showDialog(activity, "Camera", "Photos of your dinosaur", "OK", "Dino", "onExplained", CAMERA);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Not cancellable, so the dialog can only be closed through its button.
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The payload is the bare permission name rather than JSON.
        assertEquals(List.of("Dino.onExplained android.permission.CAMERA"), unityMessages());
    }

    @Test
    public void openSettingsShowsThisAppsDetailsAndFinishesWhenAsked() {
        PermissionActivity.OpenSettings(activity, false);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
        // Masked so the check only requires FLAG_ACTIVITY_NEW_TASK and allows other flags to be
        // set as well.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertFalse(activity.isFinishing());

        // Passing true also finishes the calling Activity after opening the settings page.
        PermissionActivity.OpenSettings(activity, true);
        assertTrue(activity.isFinishing());
    }
}
