/*
 * Asks the user for READ_EXTERNAL_STORAGE on behalf of the activity Unity runs, through a fragment
 * with no view attached to that activity. getInstance creates and attaches one shared fragment.
 * checkPermissionsAndShowAlert then either reports the permission as granted or shows an
 * explanatory dialog whose OK button starts the system request. The request result, and each
 * return to the foreground through onResume, re-check the permission and choose between the OK
 * dialog (when a rationale is due) and a dialog that opens the app's settings page. Cancelling
 * either dialog finishes the activity, while the flags shouldShowAlert and alertIsShowing, shared
 * by all these paths, decide whether a dialog is reshown and keep two from opening at once.
 */
package com.norrino.common.obbaccesspermissionplugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

public class ObbPermissionFragment extends Fragment {
    public static final String TAG = "ObbPermission";
    private Activity mActivity;

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult logs it but does not
     * compare it.
     */
    public static final int RequestCode = 333;
    /**
     * Single shared fragment created by getInstance; the OK button of the allow dialog issues its
     * permission request through it.
     */
    static ObbPermissionFragment instance;
    /**
     * Most recently created dialog, kept so that a later grant can dismiss it.
     */
    AlertDialog alert;
    /**
     * Set before the dialog is posted to the UI thread, so a second show call made before the
     * first dialog appears is ignored; cleared by the button and cancel handlers.
     */
    private boolean alertIsShowing = false;
    /**
     * Set when the permission is found missing or denied; while true, onResume reshows a dialog.
     * Cleared only by the allow dialog's OK button, just before the system request.
     */
    private boolean shouldShowAlert = false;

    /**
     * Binds the fragment to the activity Unity currently runs and adds it without a view under the
     * tag "PermissionFragment". commit() runs the transaction later, so the fragment is not yet
     * attached when this returns.
     */
    public void InitObbPermissionFragment()
    {
        mActivity = UnityPlayer.currentActivity;

        if (mActivity != null) {
            mActivity.getFragmentManager()
                    .beginTransaction()
                    .add(this, "PermissionFragment")
                    .commit();
        } else {
            Log.e(TAG, "InitPermissionFragment failed. Context is null");
        }
    }

    /**
     * Lazily creates the single instance on the first call; if no activity was found then,
     * mActivity stays null and later calls do not retry the attach.
     */
    public static ObbPermissionFragment getInstance() {
        if (instance == null) {
            instance = new ObbPermissionFragment();
            instance.InitObbPermissionFragment();
        }
        return instance;
    }

    public boolean alertIsShowing() {
        return alertIsShowing;
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        if(mActivity != null) {
            Log.i(TAG, "mActivity != null");
            // Also runs when the user comes back from the settings page or from the system
            // permission prompt.
            if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowAlert) {
                    Log.i(TAG, "no permissions shouldShowAlert");
                    // A due rationale means the system prompt can still be shown, so the OK dialog
                    // is used; otherwise the user is sent to settings.
                    if (shouldShowRequestPermissionRationale(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})) {
                        ShowAlertAllow();
                    } else {
                        ShowAlertSettings();
                    }
                }
            }
            else {
                if(alert != null)
                {
                    Log.i(TAG, "Dismiss dialog on Resume. Permission granted.");
                    alert.dismiss();
                }
            }
        }
        else
        {
            Log.i(TAG, "mActivity == null");
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop");

        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i(TAG, "onDetach");
        super.onDetach();
    }

    /**
     * Returns true when READ_EXTERNAL_STORAGE is already granted, dismissing any dialog still on
     * screen. Otherwise it marks shouldShowAlert, shows the OK dialog and returns false; the
     * caller learns of a later grant only by calling again. Needs mActivity set by a successful
     * InitObbPermissionFragment.
     */
    public boolean checkPermissionsAndShowAlert() {
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            shouldShowAlert = true;
        }
        else {
            if(alert != null)
            {
                Log.i(TAG, "Dismiss dialog. Permission granted.");
                alert.dismiss();
            }
            return true;
        }
        Log.i(TAG, "shouldShowAlert == " + shouldShowAlert);

        if(shouldShowAlert) {
            ShowAlertAllow();
        }
        return  false;
    }

    /**
     * Shows a dialog whose button opens this app's system settings page. Resource lookups run on
     * the calling thread, and only building and showing the dialog is posted to the UI thread. Any
     * exception, such as one from the resources of a fragment that is not yet attached, is logged
     * and nothing is shown.
     */
    void ShowAlertSettings() {
        try {
            Resources resources = getResources();

            // app_name is looked up by name in the host package, and its value fills the format
            // placeholder of the shared permission message.
            final String appName = resources.getString(resources.getIdentifier("app_name", "string", mActivity.getPackageName()));
            final String message = String.format(resources.getString(R.string.ObbAccessPermissionMessage), appName);
            final String buttonTitle = resources.getString(R.string.ObbAccessPermissionSettingsButton);

            if (!alertIsShowing) {

                alertIsShowing = true;
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            builder.setMessage(message)
                                    .setCancelable(true)
                                    .setPositiveButton(
                                            buttonTitle,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int id) {
                                                    alertIsShowing = false;
                                                    // The package: URI selects this app's details page.
                                                    // When the user returns, onResume re-checks the
                                                    // permission and, with shouldShowAlert still true,
                                                    // shows a dialog again if the permission is still
                                                    // missing.
                                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                    intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                                                    startActivity(intent);
                                                }
                                            })
                                    .setOnCancelListener(
                                            new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialogInterface) {
                                                    Log.i(TAG, "Cancel dialog.");
                                                    if(alert != null) {
                                                       alert.dismiss();
                                                    }

                                                    // Cancelling finishes the activity instead of
                                                    // continuing without the permission.
                                                    mActivity.finish();
                                                    alertIsShowing = false;
                                                }
                                            });
                        }

                        alert = builder.create();
                        alert.show();

                        Log.i(TAG, "Show dialog with settings.");
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, e.getStackTrace() + " " + e.getMessage());
        }
    }

    /**
     * Builds the same dialog as ShowAlertSettings but with the platform OK label, and its button
     * starts the system permission prompt instead of opening settings.
     */
    void ShowAlertAllow() {
        try {
            Resources resources = getResources();

            final String appName = resources.getString(resources.getIdentifier("app_name", "string", mActivity.getPackageName()));
            final String message = String.format(resources.getString(R.string.ObbAccessPermissionMessage), appName);
            final String buttonTitle = resources.getString(android.R.string.ok);

            if (!alertIsShowing) {
                alertIsShowing = true;
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            builder.setMessage(message)
                                    .setCancelable(true)
                                    .setPositiveButton(
                                            buttonTitle,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int id) {
                                                    Log.i(TAG, "shouldShowAlert = false");

                                                    // Cleared before the request so that a resume caused
                                                    // by the system prompt does not show a dialog on its
                                                    // own; a denial sets it again in
                                                    // onRequestPermissionsResult.
                                                    shouldShowAlert = false;
                                                    alertIsShowing = false;
                                                    // Requesting through the fragment routes the answer
                                                    // to this fragment's onRequestPermissionsResult.
                                                    instance.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                                            RequestCode);
                                                }
                                            })
                                    .setOnCancelListener(
                                            new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialogInterface) {
                                                    Log.i(TAG, "Cancel dialog.");
                                                    if(alert != null) {
                                                        alert.dismiss();
                                                    }

                                                    mActivity.finish();
                                                    alertIsShowing = false;
                                                }
                                            });
                        }

                        alert = builder.create();
                        alert.show();

                        Log.i(TAG, "Show dialog with ok.");
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, e.getStackTrace() + " " + e.getMessage());
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e(TAG, "onRequestPermissionsResult" + requestCode );
        // Granted only if at least one result came back and every result is PERMISSION_GRANTED
        // (0). An empty array, as when the prompt is interrupted, counts as denied. Example:
        // results {0, -1} give true, then true, then false.
        boolean isGranted = grantResults.length >= 1;

        for (int grantResult : grantResults) {
            isGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
        }

        if( isGranted ) {
            Log.i(TAG, "Permission granted.");
            if(alert != null)
            {
                Log.i(TAG, "Dismiss dialog on Resume. Permission granted.");
                alert.dismiss();
            }
        }
        else {
            shouldShowAlert = true;
            Log.i(TAG, "Permission NOT granted.");

            // When no rationale is due after a denial, the prompt is usually suppressed because
            // the user chose not to be asked again, so only the settings page can grant the
            // permission.
            if( shouldShowRequestPermissionRationale(mActivity, permissions)) {
                Log.i(TAG, "shouldShowRequestPermissionRationale");
                ShowAlertAllow();
            }
            else
            {
                Log.i(TAG, "not shouldShowRequestPermissionRationale");
                ShowAlertSettings();
            }

        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns true as soon as any of the given permissions needs a rationale, and false for an
     * empty array. It takes the activity explicitly and differs in signature from Fragment's
     * single-permission method.
     */
    public boolean shouldShowRequestPermissionRationale(@NonNull Activity activity, @NonNull String[] permissions)  {
        if (permissions.length < 1) {
            return false;
        } else {
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    return true;
                }
            }
            return false;
        }
    }
}
