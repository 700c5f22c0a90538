/*
 * Base activity that the app's screens extend. After each setContentView it adopts a layout view
 * with id toolbar as the action bar. It keeps one lazily created, non-cancelable progress dialog
 * that callers show, update and dismiss, and onDestroy dismisses that dialog so it does not
 * outlive the window. It wraps runtime permission requests so that both the already-granted path
 * and the system path end in onRequestPermissionsResult. Empty login dialog callbacks let
 * subclasses override only the ones they use.
 */
package com.syrefen.dentaltown;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syrefen.dentaltown.fragments.LoginFragment;

/**
 * Base of the app's activities: the layout's toolbar as action bar, a status (progress) dialog,
 * runtime permission requests, and default login dialog callbacks.
 */
public class DT_Activity extends AppCompatActivity implements LoginFragment.LoginDialogListener {

    public Toolbar toolbar;
    public ProgressDialog statusDialog;
    public Menu menu;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        Toolbar found = (Toolbar) findViewById(R.id.toolbar);
        // Only a newly found toolbar is installed, so later content changes that keep the same
        // view do not reset the action bar, and a layout without a toolbar leaves the previous one
        // in place.
        if (found != null && found != toolbar) {
            toolbar = found;
            setSupportActionBar(toolbar);
        }
    }

    /** Shows the status dialog, or updates it if it is already showing. A null title shows no title. */
    public void setStatusDialog(String title, String message) {
        // Showing a dialog for an activity that is finishing can fail because its window is going
        // away, so the call is skipped.
        if (isFinishing())
            return;
        if (statusDialog == null) {
            statusDialog = new ProgressDialog(this);
            // Because it is not cancelable, the back key does not close it; only
            // dismissStatusDialog or onDestroy does.
            statusDialog.setCancelable(false);
        }
        statusDialog.setTitle(title);
        statusDialog.setMessage(message);
        if (!statusDialog.isShowing())
            statusDialog.show();
    }

    public void dismissStatusDialog(boolean failed) {
        if (statusDialog != null && statusDialog.isShowing()) {
            try {
                statusDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the window is already gone
            }
        }
    }

    /** Asks for a permission, showing the rationale first when the system says so. */
    public void requestPermission(final String permission, String rationale, final int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            // When the permission is already held, the result callback is invoked directly, so
            // subclasses handle a granted permission in one place whichever path was taken.
            onRequestPermissionsResult(requestCode, new String[] {permission}, new int[] {PackageManager.PERMISSION_GRANTED});
            return;
        }
        if (rationale != null && ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            // Cancel only closes the rationale dialog, and in that case onRequestPermissionsResult
            // is not called.
            new AlertDialog.Builder(this)
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(DT_Activity.this, new String[] {permission}, requestCode);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, new String[] {permission}, requestCode);
        }
    }

    @Override
    protected void onDestroy() {
        dismissStatusDialog(false);
        super.onDestroy();
    }

    @Override
    public void onDialogPositiveClick(AppCompatDialogFragment dialog) {
    }

    @Override
    public void onDialogNegativeClick(AppCompatDialogFragment dialog) {
    }
}
