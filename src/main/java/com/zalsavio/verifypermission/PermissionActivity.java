/*
 * Bridges Unity to Android runtime permissions through static methods, reporting results to a
 * Unity GameObject with UnitySendMessage as a JSON string. Below API 23 every request is reported
 * as granted. From API 23, grantPermission23 checks each permission, reports at once when all are
 * held, and otherwise adds a viewless Fragment whose onStart issues the request and whose
 * onRequestPermissionsResult reports the outcome and removes the fragment. The other methods show
 * a rationale dialog, query the rationale flag and open the app's settings page.
 */
package com.zalsavio.verifypermission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionActivity
{
    /**
     * Request code used by grantPermission; the fragment ignores any result carrying a different
     * code.
     */
    public static final int REQUEST_CODE = 543431;
    /**
     * GameObject that receives every SendResultToUnity message; the callback method name varies
     * per request but the target object does not.
     */
    private static String UNITY_CALLBACK_GAMEOBJECT_NAME = "PermissionGranter";
    private static final String PERMISSION_DENIED = "PERMISSION_DENIED";
    private static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
    private static final String UNITY_DEFAULT_CALLBACK_METHOD_NAME = "permissionRequestCallbackInternal";

    public static void grantPermission(final Activity activity, final String[] permissions, final String callback)
    {
        // A null or empty callback falls back to the default method name, so Unity always gets a
        // method to invoke.
        String callbackMethod = callback;
        if(callbackMethod == null || callbackMethod.isEmpty())
            callbackMethod = UNITY_DEFAULT_CALLBACK_METHOD_NAME;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.i("PermissionGranter", "Build.VERSION.SDK_INT < 23 (" +  Build.VERSION.SDK_INT +  ")");
            // Before API 23 permissions are granted at install time, so the result is reported as
            // granted without checking.
            SendResultToUnity(PERMISSION_GRANTED, callbackMethod, null);
        }
        else {
            Log.i("PermissionGranter", "call grantPermission23");
            grantPermission23(activity, permissions, callbackMethod, REQUEST_CODE);
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes only through the positive button, which sends
     * perm unchanged to objName and callback, not wrapped in the JSON that SendResultToUnity
     * builds.
     */
    @TargetApi(23)
    public static void showDialog(Activity activity, String title, String message, String positiveButtonText, final String objName, final String callback, final String perm) {
        Log.d("Unity" , "showDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        UnityPlayer.UnitySendMessage(objName,callback,perm);
                    }
                }).setCancelable(false);
        AlertDialog dialog=builder.create();
        dialog.show();
    }


    public static boolean shouldShowRequestPermission(Activity activity, String permission) {
        // The rationale API only exists from API 23, so older devices always get false.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        return PermissionActivity.shouldShowRequestPermission23(activity, permission);
    }

    @TargetApi(23)
    public static boolean shouldShowRequestPermission23(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);

    }

    @TargetApi(23)
    public static void grantPermission23(final Activity activity, final String[] permissions,
                                         final String callback, final int PERMISSIONS_REQUEST_CODE)
    {
        Log.i("PermissionGranter", "invoke grantPermission23");
        try {
            ArrayList<String> toRequest = new ArrayList<>();
            boolean granted = true;
            // Collects only the permissions not yet held. An empty array leaves granted true, so
            // the request reports PERMISSION_GRANTED without showing anything.
            for( int i =0; i < permissions.length; i++) {
                Log.i("PermissionGranter", permissions[i]);
                if(!hasPermission(activity, permissions[i])) {
                    toRequest.add(permissions[i]);
                    granted = false;
                }
            }

            Log.i("PermissionGranter", granted ? "granted" : "not granted");

            // If the permission is already granted, send the granted message to
            // Unity
            if (granted) {
                SendResultToUnity(PERMISSION_GRANTED, callback, null);
                Log.i("PermissionGranter", "already granted");
                return;
            }


            // Create an instance of the placeholder fragment
            final FragmentManager fragmentManager = activity.getFragmentManager();
            // The fragment holds toRequest, callback and fragmentManager from this call, so each
            // request gets its own fragment and callback. The request starts in onStart, meaning
            // only once the fragment is attached and started.
            Fragment permissionFragment = new Fragment(){
                @Override
                public void onStart() {
                    super.onStart();
                    Log.i("PermissionGranter", "fragment start");
                    String[] requestPermissions = new String[toRequest.size()];
                    toRequest.toArray(requestPermissions);
                    requestPermissions(requestPermissions, PERMISSIONS_REQUEST_CODE);
                }
                @Override
                public void onRequestPermissionsResult(
                        int requestCode, String[] permissions,
                        int[] grantResults)
                {
                    Log.i("PermissionGranter", "onRequestPermissionsResult");
                    // Results for other request codes are left alone, so the fragment stays
                    // attached.
                    if (requestCode != PERMISSIONS_REQUEST_CODE) return;

                    // An interrupted request delivers empty arrays, which count as denied.
                    boolean granted = grantResults.length > 0;
                    JSONArray rejects = new JSONArray();
                    // Example: permissions [CAMERA, RECORD_AUDIO] with results [GRANTED, DENIED]
                    // set granted to false and rejects to ["android.permission.RECORD_AUDIO"],
                    // which is sent as PERMISSION_DENIED with that array.
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            rejects.put(permissions[i]);
                        }
                    }
                    if (granted) {
                        SendResultToUnity(PERMISSION_GRANTED, callback, null);
                    } else {
                        SendResultToUnity(PERMISSION_DENIED, callback, rejects);
                    }
                    // Remove the placeholder fragment
                    FragmentTransaction t = fragmentManager.beginTransaction();
                    // Removing the fragment after reporting keeps it from sitting in the activity
                    // once the request is answered.
                    t.remove(this);
                    t.commit();
                }
            };

            // Add the fragment; it requests the permissions once started.
            FragmentTransaction t = fragmentManager.beginTransaction();
            // Container id 0 adds the fragment without a view; it exists only to receive the
            // permission callbacks.
            t.add(0, permissionFragment);
            t.commit();
        } catch (Exception e) {
            Log.i("PermissionGranter", String.format("Unable to request permission: %s", e.getMessage()));
            Log.w("[PermissionGranter]", String.format("Unable to request permission: %s", e.getMessage()));
            // Send a 'denied' response to Unity if the request failed (so Unity's
            // callbacks are executed)
            SendResultToUnity(PERMISSION_DENIED, callback, null);
        }
    }

    /**
     * Builds e.g. {"result":"PERMISSION_GRANTED"}, or adds a "rejects" array when rejects is not
     * null. If a put throws, the message is still sent with whatever fields were already set.
     */
    public static void SendResultToUnity(String msg, String callback, JSONArray rejects) {
        // Create JSON results object
        JSONObject results = new JSONObject();
        try {
            results.put("result", msg);
            if(rejects != null)
                results.put("rejects", rejects);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Pass the results back to Unity
        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, callback,
                results.toString());
    }

    /**
     * Opens this package's app details settings screen in a new task; with finishActivity true the
     * calling activity is closed after the intent is started.
     */
    @TargetApi(23)
    public static void OpenSettings(final Activity activity, boolean finishActivity){
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
        if(finishActivity){
            activity.finish();
        }
    }


    public static boolean hasPermission(Activity activity, String permission){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            // Checks through the application context, so the answer reflects the app's own grants
            // at this moment.
            return activity.getApplicationContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

}
