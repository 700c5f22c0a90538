package com.syrefen.dentaltown.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import com.syrefen.dentaltown.R;

/**
 * Lets the user pick a page of a topic. The arguments "max" (number of pages) and "current"
 * (the page shown) bound and preset the number picker; OK hands the dialog to the listener, which
 * reads the chosen page from R.id.numberPicker.
 */
public class PagePickerFragment extends DialogFragment {

    public interface PagePickerDialogListener {
        void onPagePickerDialogPositiveClick(DialogFragment dialog);
    }

    public PagePickerDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int max = args == null ? 1 : Math.max(1, args.getInt("max", 1));
        int current = args == null ? 1 : args.getInt("current", 1);

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_page_picker, null);
        NumberPicker picker = (NumberPicker) view.findViewById(R.id.numberPicker);
        picker.setMinValue(1);
        picker.setMaxValue(max);
        picker.setValue(Math.min(Math.max(current, 1), max));
        picker.setWrapSelectorWheel(false);

        return new AlertDialog.Builder(getActivity())
                .setTitle("Go to page")
                .setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null)
                            mListener.onPagePickerDialogPositiveClick(PagePickerFragment.this);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }
}
