/*
 * Checks when a snapshot is written under DCIM/Thermal Camera and which folder SaveHandler picks.
 * Tests that stream first either grant or refuse the storage permission. They then judge the
 * outcome by whether that folder holds files; list() returning null means the folder was never
 * created.
 */
package georg.com.thermal_camera;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.KeyEvent;

import georg.com.thermal_camera.Handlers.SaveHandler;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SnapshotRulesTest extends AppTest {
    /**
     * Robolectric's public DCIM folder; tests that expect a save create it with mkdirs.
     */
    private final File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

    @Test
    public void job14_withoutStoragePermissionItIsAskedAndTheAnswerShown() throws Exception {
        startStreaming();
        click(R.id.snap);
        // The snap asks for the permission asynchronously, so the test waits until exactly one
        // permission has been requested.
        waitFor(() -> shadowOf(activity).getLastRequestedPermission().requestedPermissions.length == 1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // Answering with a denial shows the denial message and writes nothing.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle(0);
        assertEquals(activity.getString(R.string.saved_permission_denied), text(R.id.messageText));
        assertNull(new File(dcim, "Thermal Camera").list());
    }

    @Test
    public void volumeKeysSnapOnlyWhileTheirSettingIsOn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dcim.mkdirs();
        prefs().edit().putBoolean("setting_use_volume", false).commit();
        startStreaming();
        // With the setting off the key event is not consumed, and streaming for half a second
        // afterwards saves nothing.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        stream(500);
        assertNull(new File(dcim, "Thermal Camera").list());

        prefs().edit().putBoolean("setting_use_volume", true).commit();
        // The setting is read when the key arrives: turning it on without a restart makes volume
        // up consume the event and save one file.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        waitFor(() -> text(R.id.messageText).startsWith(activity.getString(R.string.saved_in)));
        assertEquals(1, new File(dcim, "Thermal Camera").list().length);
    }

    @Test
    public void pathIsTheFlirFolderOnlyWhenItExists() {
        prefs().edit().putBoolean("setting_save_flir_tools", true).commit();
        start();
        // Without a FLIR folder on external storage, the path falls back to DCIM/Thermal
        // Camera/ThermalCamera, and start has shown the missing viewer message.
        assertTrue(SaveHandler.getPath(activity).startsWith(new File(dcim, "Thermal Camera/ThermalCamera").getPath()));
        idle(0);
        assertEquals(activity.getString(R.string.missing_flir_tools), text(R.id.messageText));

        File flir = new File(Environment.getExternalStorageDirectory(), "FLIR");
        assertTrue(flir.mkdirs());
        // Once the FLIR folder exists, the path moves under it.
        assertTrue(SaveHandler.getPath(activity).startsWith(new File(flir, "ThermalCamera").getPath()));
    }

    @Test
    public void storedTypeCodesMapBackToTheirTypes() {
        // Each type's short code maps back to the same constant; 0 and 2 give REALFOTO and
        // FTHERMAL, and 3 matches no type.
        for (SaveHandler.TYPES type : SaveHandler.TYPES.values()) {
            assertSame(type, SaveHandler.TYPES.valueOf(type.toShort()));
        }
        assertSame(SaveHandler.TYPES.REALFOTO, SaveHandler.TYPES.valueOf((short) 0));
        assertSame(SaveHandler.TYPES.FTHERMAL, SaveHandler.TYPES.valueOf((short) 2));
        assertNull(SaveHandler.TYPES.valueOf((short) 3));
    }
}
