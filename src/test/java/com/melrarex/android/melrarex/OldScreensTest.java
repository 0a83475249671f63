/*
 * Tests for the screens in the old package. MainActivity's picture, battery, dismiss, menu and
 * device switching are covered, along with InitialSetupActivity's camera request and
 * BarcodeScannerActivity's typed-id and camera paths. Tests seed database values with write, read
 * them back with read, and drive lifecycles through Robolectric controllers so listener setup and
 * teardown can be checked.
 */
package com.melrarex.android.melrarex;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.firebase.database.FirebaseDatabase;
import com.melrarex.android.melrarex.old.BarcodeScannerActivity;
import com.melrarex.android.melrarex.old.InitialSetupActivity;
import com.melrarex.android.melrarex.old.MainActivity;
import com.melrarex.android.melrarex.ui.introducing.IntroducingActivity;
import com.melrarex.android.melrarex.ui.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OldScreensTest extends AppTestBase {
    /**
     * Ends with a slash so tests can append child keys such as active or status/battery/level.
     */
    private static final String POOL_PATH = "pooldevices/" + POOL + "/";

    /**
     * Saves POOL as the phone's device and a battery level of 87 before building MainActivity, so
     * the first listeners already see data. Idling lets those listeners deliver. The controller is
     * returned so a test can later pause, stop and destroy the activity.
     */
    private ActivityController<MainActivity> openMain() {
        savePoolDevice(POOL);
        write(POOL_PATH + "status/battery/level", 87);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    @Test
    public void mainShowsPictureAndBatteryAndRefreshesOnImageReady() throws Exception {
        MainActivity main = openMain().get();

        // A stored level of 87 is shown as 87 with a percent sign.
        assertEquals("87%", ((TextView) main.findViewById(R.id.batteryLevelText)).getText().toString());
        assertEquals(POOL, main.getTitle().toString());
        // Opening main also records the pool id under this phone's mobiledevices entry.
        assertEquals(POOL, read("mobiledevices/" + PHONE + "/pooldevice"));
        waitFor(() -> ((ImageView) main.findViewById(R.id.poolImageView)).getDrawable() != null);
        // The startup image load is cleared, so the check below counts only the load caused by
        // imgready.
        servedImages.clear();

        // Writing any value to imgready must cause exactly one new image request; the query part
        // of the URL varies, so only the prefix is compared.
        write(POOL_PATH + "imgready", "now");
        waitFor(() -> servedImages.size() == 1);
        assertTrue(servedImages.get(0).startsWith("http://pool-images.example/coral_" + POOL + ".jpg?"));
    }

    @Test
    public void mainDismissSendsChosenReasonAndTakesItsAck() {
        MainActivity main = openMain().get();
        String[] reasons = {"fooling around", "not a person"};
        int[] buttons = {R.id.fab_dismiss_JFA, R.id.fab_dismiss_NAP};

        // Each round opens the dismiss menu, picks one reason, and checks the matching text in the
        // dismiss node.
        for (int i = 0; i < buttons.length; i++) {
            click(main, R.id.fab_dismiss);
            // A second of scheduled time passes so the menu is open before its button is clicked.
            idleFor(1000);
            click(main, buttons[i]);
            idleFor(1000);
            Map<?, ?> dismiss = (Map<?, ?>) read(POOL_PATH + "dismiss");
            assertEquals(reasons[i], dismiss.get("reason"));

            // A non-matching acknowledgement is written first and must leave the dismiss layout
            // full size; only the matching cookie shrinks it below scale 1.
            for (Object ack : new Object[]{"an older cookie", dismiss.get("cookie")}) {
                FirebaseDatabase.getInstance().getReference("mobiledevices/" + PHONE + "/dismissed").setValue(ack);
                runTasks(5);
                assertEquals(ack.equals(dismiss.get("cookie")), main.findViewById(R.id.fab_dismiss_layout).getScaleX() < 1f);
            }
            idle();
        }
    }

    @Test
    public void mainMenuRefreshesAndOpensSettings() {
        MainActivity main = openMain().get();
        // getimage is cleared so the check below sees a write made by the refresh item.
        write(POOL_PATH + "getimage", null);

        shadowOf(main).clickMenuItem(R.id.action_refresh_pic);
        assertEquals(PHONE, read(POOL_PATH + "getimage/device"));
        shadowOf(main).clickMenuItem(R.id.action_settings);
        nextStarted(SettingsActivity.class);
    }

    @Test
    public void mainWithoutDeviceShowsWelcome() {
        // With no pool device saved, main sends the user to the introduction instead.
        launch(MainActivity.class);

        nextStarted(IntroducingActivity.class);
    }

    @Test
    public void mainFollowsChangedDeviceIdAndStopsListeningWhenDestroyed() {
        ActivityController<MainActivity> controller = openMain();
        MainActivity main = controller.get();
        TextView battery = main.findViewById(R.id.batteryLevelText);
        // Main registers the phone under the current pool's mobiledevices.
        assertNotNull(read(POOL_PATH + "mobiledevices/" + PHONE));

        // the new pool device has no battery level yet
        savePoolDevice("pool-2");
        idle();

        // After the switch the title changes, the old registration is removed, and the phone is
        // registered under pool-2 with type android and an image request.
        assertEquals("pool-2", main.getTitle().toString());
        assertNull(read(POOL_PATH + "mobiledevices/" + PHONE));
        assertEquals("android", read("pooldevices/pool-2/mobiledevices/" + PHONE + "/type"));
        assertEquals(PHONE, read("pooldevices/pool-2/getimage/device"));
        // pool-2 has no level yet, so the old 87% stays on screen.
        assertEquals("87%", battery.getText().toString());
        // Only pool-2's level is followed now: 50 shows, and the old pool's later 10 is ignored.
        write("pooldevices/pool-2/status/battery/level", 50);
        write(POOL_PATH + "status/battery/level", 10);
        assertEquals("50%", battery.getText().toString());

        // After destroy, neither a battery change nor another device switch reaches the activity,
        // and nothing is written for pool-3.
        controller.pause().stop().destroy();
        write("pooldevices/pool-2/status/battery/level", 20);
        savePoolDevice("pool-3");
        idle();
        assertEquals("50%", battery.getText().toString());
        assertNull(read("pooldevices/pool-3"));
    }

    /**
     * Checks that the last request was for the camera, drops one queued started-for-result entry,
     * then answers with the given result. Later reads of the queue then see only what followed the
     * answer.
     */
    private static void answerCameraRequest(InitialSetupActivity setup, int answer) {
        ShadowActivity.PermissionsRequest request = shadowOf(setup).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        shadowOf(setup).getNextStartedActivityForResult();
        setup.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer});
    }

    /**
     * When the camera is granted, BarcodeScannerActivity opens, and its barcode comes back as
     * setup's own result while setup finishes.
     */
    @Test
    public void initialSetupAsksForCameraScansAndReturnsBarcode() {
        InitialSetupActivity setup = launch(InitialSetupActivity.class);

        click(setup, R.id.fab_scan_barcode);
        answerCameraRequest(setup, PackageManager.PERMISSION_GRANTED);

        ShadowActivity.IntentForResult scan = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(BarcodeScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(setup).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("barcode", POOL));
        assertTrue(setup.isFinishing());
        assertEquals(POOL, shadowOf(setup).getResultIntent().getStringExtra("barcode"));
    }

    /**
     * A camera refusal makes setup finish without opening the scanner.
     */
    @Test
    public void initialSetupClosesWhenCameraIsRefused() {
        InitialSetupActivity setup = launch(InitialSetupActivity.class);

        click(setup, R.id.fab_scan_barcode);
        answerCameraRequest(setup, PackageManager.PERMISSION_DENIED);

        assertTrue(setup.isFinishing());
        assertNull(shadowOf(setup).getNextStartedActivityForResult());
    }

    /**
     * No preview surface is created here, so the id is typed into the dialog's EditText, found
     * inside the appcompat custom frame. POOL is active with 1, so the scan succeeds and the pool
     * is saved.
     */
    @Test
    public void scannerWithoutCameraTakesTypedIdAndChecksIt() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        write(POOL_PATH + "active", 1);
        BarcodeScannerActivity scanner = launch(BarcodeScannerActivity.class);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        input.setText(POOL);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals(POOL, shadowOf(scanner).getResultIntent().getStringExtra("barcode"));
        assertEquals(POOL, savedPool());
    }

    /**
     * Both an id with no database entry and one containing a dot must cancel, show "device does
     * not exist", and leave the saved pool empty.
     */
    @Test
    public void scannerWithCameraRefusesUnknownAndUnusableBarcodes() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        for (String barcode : new String[]{"pool-unknown", "pool.1"}) {
            CameraSource.setBarcodeInView(barcode);
            BarcodeScannerActivity scanner = launch(BarcodeScannerActivity.class);

            createSurface((SurfaceView) scanner.findViewById(R.id.camera_preview));

            assertTrue(scanner.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
            assertEquals("device does not exist", ShadowToast.getTextOfLatestToast());
            assertEquals("", savedPool());
        }
    }
}
