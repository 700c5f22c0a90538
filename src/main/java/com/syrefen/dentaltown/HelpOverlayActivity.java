/*
 * Shows a help overlay whose content layout arrives as a resource id in the RESOURCE_ID extra; it
 * closes only through that layout's dismiss button, which finishes the activity with RESULT_OK.
 */
package com.syrefen.dentaltown;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class HelpOverlayActivity extends AppCompatActivity {

	public static final String RESOURCE_ID = "com.syrefen.dentaltown.RESOURCE_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_overlay);

		int resourceId = getIntent().getIntExtra(RESOURCE_ID, -1);

		// Without the extra, the default -1 skips inflation and leaves the bare overlay with no
		// dismiss button.
		if (resourceId != -1) {
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View options = inflater.inflate(resourceId, null);
			ViewGroup viewGroup = findViewById(R.id.helpOverlay);
			viewGroup.addView(options);
			Button button = options.findViewById(R.id.HelpOverlayDismissButton);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeOverlay();
				}
			});
		}
	}

	/**
	 * Back presses do nothing, so the dismiss button is the only way out.
	 */
	@Override
	public void onBackPressed() {
		return;
	}

	private void closeOverlay() {
		Intent returnIntent = new Intent();
		setResult(RESULT_OK, returnIntent);
		finish();
	}
}
