/*
 * Drives the storage-permission fragment through every answer it can receive: already granted,
 * denied with rationale, denied without rationale, an empty result, a cancelled dialog, and a
 * return to the activity afterwards. Each test clears the singleton, builds a new activity set as
 * Unity's current one, fetches a fresh fragment and drains the main looper. Answers are handed
 * straight to onRequestPermissionsResult, with the rationale flag set on the package-manager
 * shadow first. Dialog clicks and cancels are also followed by a looper drain, so dismissals, new
 * dialogs and started activities exist before anything is asserted.
 */
package com.norrino.common.obbaccesspermissionplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The storage-permission prompt and the answers to it. */
@RunWith(RobolectricTestRunner.class)
public class ObbPermissionFragmentTest {
    private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * Every prompt variant shows this exact text. The first prompt, the rationale prompt and the
     * settings prompt differ only in their positive button.
     */
    private static final String MESSAGE = "Unity Plug-ins needs access to storage to read its game data.";
    private ActivityController<Activity> controller;
    private Activity activity;
    private ObbPermissionFragment fragment;

    @Before
    public void startFragment() {
        // Without this, getInstance would return the previous test's fragment, still bound to that
        // test's activity.
        ObbPermissionFragment.instance = null;
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        UnityPlayer.currentActivity = activity;
        fragment = ObbPermissionFragment.getInstance();
        // The fragment's attachment runs as queued main-looper work. The granted test relies on
        // getActivity returning this activity only after this drain.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answer(int result, boolean rationale) {
        // The rationale flag is set before the result is delivered, because the answer's outcome
        // differs with it: rationale gives the OK prompt, no rationale gives the settings prompt.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, rationale);
        fragment.onRequestPermissionsResult(ObbPermissionFragment.RequestCode, new String[] {STORAGE}, new int[] {result});
        idle();
    }

    private static void clickPositive(AlertDialog dialog) {
        // The drain lets the click's dismissal and any activity it starts take effect before the
        // caller asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void grantedGivesTrueAndNoDialog() {
        // The permission is granted before the check, so the check returns true and no dialog of
        // any kind is created.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        assertSame(activity, fragment.getActivity());
        assertTrue(fragment.checkPermissionsAndShowAlert());
        assertFalse(fragment.alertIsShowing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void deniedShowsTheAppsDialogWhoseOkAsksForStorage() {
        assertFalse(fragment.checkPermissionsAndShowAlert());
        assertTrue(fragment.alertIsShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(MESSAGE, shadowOf(dialog).getMessage().toString());

        // Pressing OK closes the prompt and starts the system permission request under
        // RequestCode. The request carries only READ_EXTERNAL_STORAGE under the platform's
        // permission-names extra.
        clickPositive(dialog);
        assertFalse(fragment.alertIsShowing());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ObbPermissionFragment.RequestCode, request.requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        assertArrayEquals(new String[] {STORAGE},
                request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
    }

    @Test
    public void aSecondCheckStacksNoSecondDialog() {
        fragment.checkPermissionsAndShowAlert();
        fragment.checkPermissionsAndShowAlert();
        // Two checks in a row while the first prompt is up must show exactly one dialog, not a
        // stack of two.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void grantedAnswerDismissesTheDialog() {
        fragment.checkPermissionsAndShowAlert();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Storage is granted before the granted result arrives. The open prompt is then dismissed,
        // and no newer dialog replaces it as the latest one.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        answer(PackageManager.PERMISSION_GRANTED, false);
        assertFalse(dialog.isShowing());
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deniedWithRationaleExplainsAgain() {
        fragment.checkPermissionsAndShowAlert();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        clickPositive(first);
        answer(PackageManager.PERMISSION_DENIED, true);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != first && again.isShowing());
        assertEquals(MESSAGE, shadowOf(again).getMessage().toString());
        // The rationale prompt is a new dialog whose positive button reads the platform's own "OK"
        // string.
        assertEquals(activity.getString(android.R.string.ok), again.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void deniedWithoutRationaleOffersTheAppsSettings() {
        fragment.checkPermissionsAndShowAlert();
        clickPositive(ShadowAlertDialog.getLatestAlertDialog());
        // Takes the permission request started by the OK click off the queue. Without this, the
        // later getNextStartedActivityForResult would return that request instead of the settings
        // intent.
        shadowOf(activity).getNextStartedActivityForResult();
        answer(PackageManager.PERMISSION_DENIED, false);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(MESSAGE, shadowOf(settings).getMessage().toString());
        assertEquals("Open Settings", settings.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        clickPositive(settings);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The settings screen opened is this app's details page, addressed by a "package:" URI
        // built from the package name.
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }

    @Test
    public void emptyAnswerCountsAsDenied() {
        // Empty arrays carry no grant result. They are handled like a denial without rationale, so
        // the "Open Settings" variant appears.
        fragment.onRequestPermissionsResult(ObbPermissionFragment.RequestCode, new String[0], new int[0]);
        idle();
        assertTrue(fragment.alertIsShowing());
        assertEquals("Open Settings", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void cancellingEitherDialogFinishesTheActivity() {
        fragment.checkPermissionsAndShowAlert();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(fragment.alertIsShowing());

        // Clears the finishing flag left by the first cancel, so the next assertion proves the
        // settings dialog's cancel finishes the activity on its own.
        shadowOf(activity).resetIsFinishing();
        answer(PackageManager.PERMISSION_DENIED, false);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeAfterAGrantDismissesTheDialogAndAfterADenialPromptsAgain() {
        fragment.checkPermissionsAndShowAlert();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        clickPositive(dialog);
        answer(PackageManager.PERMISSION_DENIED, false);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        clickPositive(settings);

        // Coming back from settings while still denied shows a fresh prompt rather than the
        // settings dialog. After a grant, the next resume dismisses that prompt.
        controller.pause().resume();
        idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt != settings && prompt.isShowing());

        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        controller.pause().resume();
        idle();
        assertFalse(prompt.isShowing());
    }
}
