/*
 * Builds the archive picker dialog. The caller fills archives and mListener before showing it, and
 * the cover flow shows one cover per issue while the title line follows the settled cover.
 * Scrolling or tapping a cover moves the selected index. Open copies that issue into magazine and
 * then calls the listener, which reads the issue back from the fragment.
 */
package com.syrefen.dentaltown.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.listadapters.CoverFlowListAdapter;
import com.syrefen.dentaltown.models.Magazine;
import com.syrefen.dentaltown.utils.DT_FeatureCoverFlow;

import it.moondroid.coverflow.components.ui.containers.FeatureCoverFlow;

import java.util.ArrayList;

/**
 * Dialog that lets the reader flip through the archive covers, starting at the "current"
 * argument, and open the chosen issue.
 */
public class MagazineArchiveCoverFlowFragment extends DialogFragment {

    public interface MagazineArchiveCoverFlowDialogListener {
        void onMagazineArchiveCoverFlowDialogPositiveClick(MagazineArchiveCoverFlowFragment d);
    }

    public ArrayList<Magazine> archives;
    public MagazineArchiveCoverFlowDialogListener mListener;
    /**
     * Holds the issue chosen with Open; it is set just before the listener is called.
     */
    public Magazine magazine;

    /**
     * Index into archives of the chosen cover; the Open button reads it.
     */
    private int selected;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("Magazine Archive");
        // After a re-creation the archives and listener are gone; the dialog then just closes.
        if (archives == null || archives.isEmpty() || mListener == null) {
            return builder.setMessage("No archive issues.").setPositiveButton("OK", null).create();
        }

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_magazine_archive_cover_flow, null);
        final TextView title = (TextView) view.findViewById(R.id.archiveTitle);
        final DT_FeatureCoverFlow coverFlow = (DT_FeatureCoverFlow) view.findViewById(R.id.archiveCoverFlow);
        CoverFlowListAdapter adapter = new CoverFlowListAdapter(getActivity());
        adapter.setData(archives);
        coverFlow.setAdapter(adapter);

        // Clamps the "current" argument into the list. With five issues, current 7 gives
        // min(max(7, 0), 4) = 4 and current -2 gives 0; with no arguments the first issue is used.
        selected = getArguments() == null ? 0 : Math.min(Math.max(getArguments().getInt("current", 0), 0), archives.size() - 1);
        title.setText(archives.get(selected).name);
        // The scroll is posted to the view's queue so it runs once the dialog's view is attached,
        // not on a cover flow that has no size yet.
        coverFlow.post(new Runnable() {
            @Override
            public void run() {
                coverFlow.scrollToPosition(selected);
            }
        });
        coverFlow.setOnScrollPositionListener(new FeatureCoverFlow.OnScrollPositionListener() {
            @Override
            public void onScrolledToPosition(int position) {
                // Positions outside the list are ignored, leaving the previous selection and
                // title.
                if (position >= 0 && position < archives.size()) {
                    selected = position;
                    title.setText(archives.get(position).name);
                }
            }

            @Override
            public void onScrolling() {
                // The title is blanked while covers move and is set again when a position settles.
                title.setText("");
            }
        });
        coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selected = position;
                title.setText(archives.get(position).name);
                coverFlow.scrollToPosition(position);
            }
        });

        return builder.setView(view)
                .setPositiveButton("Open", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // magazine must be set before the callback, since the listener takes the
                        // issue from this fragment.
                        magazine = archives.get(selected);
                        mListener.onMagazineArchiveCoverFlowDialogPositiveClick(MagazineArchiveCoverFlowFragment.this);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }
}
