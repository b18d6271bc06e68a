/*
 * Shows a one-button dialog built from the dialog_no_library strings and ends the whole process
 * once that dialog is dismissed.
 */
package georg.com.thermal_camera.LayoutModules;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import georg.com.thermal_camera.R;

public class WrongABISupport extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_no_library_title)
                .setMessage(R.string.dialog_no_library_message)
                .setPositiveButton(R.string.dialog_no_library_positive, null);

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
                // Pressing the button or cancelling both dismiss the dialog, so either way leads
                // here: the activity finishes and then its process is killed.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        builder.create().show();
    }
}
