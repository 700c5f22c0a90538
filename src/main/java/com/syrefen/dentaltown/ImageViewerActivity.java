/*
 * Full-screen image viewer: the URL from the IMAGE_URL extra is loaded through the shared
 * ImageLoader into a TouchImageView, and the close button finishes the activity. It extends
 * AppCompatActivity directly, so it has none of DT_Activity's toolbar, status dialog or permission
 * helpers.
 */
package com.syrefen.dentaltown;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.syrefen.dentaltown.utils.TouchImageView;

/**
 * Shows the image at IMAGE_URL full screen; it can be pinched, zoomed and panned. Close goes back.
 */
public class ImageViewerActivity extends AppCompatActivity {

    public static final String IMAGE_URL = "com.syrefen.dentaltown.IMAGE_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TouchImageView imageView = findViewById(R.id.imageView);
        // The extra is passed as given, and the image arrives asynchronously after onCreate
        // returns.
        ImageLoader.getInstance().displayImage(getIntent().getStringExtra(IMAGE_URL), imageView);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainApplication) getApplication()).sendGAScreenName("Image Viewer");
    }
}
