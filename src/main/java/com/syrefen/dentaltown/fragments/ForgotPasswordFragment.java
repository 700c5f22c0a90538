/*
 * Shows a dialog that asks for an email address and posts a password-reminder request to the
 * server. onCreateDialog builds the dialog, and onStart then replaces the positive button's
 * handler so a tap sends the request without closing the dialog. sendPasswordReminder checks the
 * field, sends the request, and dismisses the dialog only when the response's result is 1. The
 * show override stops a second copy from being added under the same tag.
 */
package com.syrefen.dentaltown.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

public class ForgotPasswordFragment extends DialogFragment {

    public ForgotPasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The listener set here is replaced in onStart, so the dialog's default close-on-click
        // behavior never applies to this button.
        builder.setView(inflater.inflate(R.layout.dialog_forgot_password, null))
                // Add action buttons
                .setPositiveButton("Send Reminder", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        sendPasswordReminder();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ForgotPasswordFragment.this.getDialog().cancel();
                    }
                });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog's buttons exist only after it has been shown, so the replacement has to
        // happen in onStart rather than in onCreateDialog.
        final AlertDialog d = (AlertDialog)getDialog();
        if(d != null)
        {
            // Replace the default click handling so the dialog stays open until the request succeeds
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendPasswordReminder();
                }
            });
        }
    }

    @Override
    public void show(FragmentManager fm, String tag) {

        // Shows the dialog only if no fragment with this tag exists, or if the existing one
        // is no longer added. This prevents stacked duplicates from repeated taps.
        Fragment fragment = fm.findFragmentByTag(tag);
        // A fragment that exists under the tag but is no longer added does not block a new show.
        if(fragment == null)
        {
            super.show(fm, tag);
        }
        else
        {
            if(!fragment.isAdded())
            {
                super.show(fm, tag);
            }
        }
    }

    public void sendPasswordReminder() {
        // Relies on the dialog already being shown, because the email field lives in the inflated
        // dialog view.
        AlertDialog d = (AlertDialog)getDialog();
        EditText emailEdit = (EditText) d.findViewById(R.id.email);

        String email = emailEdit.getText().toString();
        // An empty address shows a toast and sends nothing, and the dialog stays open for another
        // try.
        if (email.isEmpty()) {
            Toast.makeText(getActivity(), "The EMAIL field must not be empty.", Toast.LENGTH_SHORT).show();
            return;
        }

        RequestParams params = new RequestParams();
        // The site id comes from the app's properties. The two flags ask for a reminder and no
        // activation email.
        params.put("siteID", AppProperties.property(getActivity(), "SiteId"));
        params.put("sendReminder","true");
        params.put("sendActivation","false");
        params.put("email", email);

        RestClient client = new RestClient(getActivity());
        client.post("jSendPswdReminderOrActivationEmail", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                Log.d("Dentaltown", "Password Reminder Sent Successfully");
                // The response can arrive after the fragment has been detached, so the code checks
                // getActivity before showing any toast or closing the dialog.
                if (getActivity() == null) {
                    return;
                }
                // Only a result of 1 closes the dialog. Any other value keeps it open with an
                // error toast so the user can correct the email.
                if (response.getAsJsonPrimitive("result").getAsInt() == 1) {
                    Toast.makeText(getActivity(), "Password Reminder Sent", Toast.LENGTH_LONG).show();
                    dismiss();
                } else {
                    Toast.makeText(getActivity(), "Error, check the e-mail entered and try again.", Toast.LENGTH_LONG).show();
                }
                Log.d("Dentaltown", response.toString());
            }

            @Override
            public void onFailure() {
                Log.d("Dentaltown", "Feedback Failed");
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), "There was a problem requesting your password reminder. Please try again later.", Toast.LENGTH_LONG).show();
            }
        });

    }
}
