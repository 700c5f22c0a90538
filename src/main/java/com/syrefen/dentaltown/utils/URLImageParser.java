package com.syrefen.dentaltown.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.syrefen.dentaltown.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The Class URLImageParser is used to get the image from url
 * and place it into the text view. This class implements Html.ImageGetter.
 */
public class URLImageParser implements Html.ImageGetter {

	Context c;
	View container;
	
	/***
	 * Construct the URLImageParser which will execute AsyncTask and refresh the container
	 */
	public URLImageParser(View t, Context c) {
		this.c = c;
		this.container = t;
	}
	
	@Override
	public Drawable getDrawable(String source) {
		URLDrawable urlDrawable = new URLDrawable();
		
		boolean drawVideoIcon = false;
		
		// The marker requests a play icon and is removed before the URL is fetched.
		if (source != null && source.contains("!!!!!VIDEO!!!!!")) {
			drawVideoIcon = true;
			source = source.replace("!!!!!VIDEO!!!!!", "");
		}
		
		// get the actual source
		ImageGetterAsyncTask asyncTask = new ImageGetterAsyncTask( urlDrawable, c );
		
		urlDrawable.setDrawVideoIcon(drawVideoIcon);
		
		// Returns at once; the drawable is empty until the task finishes.
		asyncTask.execute( source );
		
		// return reference to URLDrawable which will asynchronously load the image specified in the src tag
		return urlDrawable;
	}
	
	public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {

		URLDrawable urlDrawable;
		Context context;
		private String source;
		
		public ImageGetterAsyncTask( URLDrawable d, Context c) {
			this.urlDrawable = d;
			this.context = c;
		}
		
		@Override
		protected Drawable doInBackground(String... params) {
			source = params[0];
			return fetchDrawable(source);
		}
		
		@Override
		protected void onPostExecute(Drawable result) {
			// set the correct bound according to the result from HTTP call
			if ( result != null )
			{
				Rect rect = getImageRect( result );
				// The outer drawable's bounds must match the image or the TextView keeps the zero
				// size.
				urlDrawable.setBounds(0 + 0, 0 + 0, 0 + rect.width(), 0 + rect.height());
	
				// change the reference of the current drawable to the result
				// from the HTTP call
				urlDrawable.drawable = result;
	
				// redraw the image by invalidating the container
				TextView tv = (TextView) URLImageParser.this.container;
				// container must be a TextView or this cast throws.
				tv.invalidate();
	
				// re-set text to fix images overlapping text
				tv.setText(tv.getText());
			}
		}
		
		/***
		 * Get the Drawable from URL
		 */
		public Drawable fetchDrawable(String urlString) {
			try {
				InputStream is = fetch(urlString);
				Drawable drawable;
				try {
					drawable = Drawable.createFromStream(is, "src");
				} finally {
					is.close();
				}
				
				Rect rect = getImageRect( drawable );
				drawable.setBounds(0 + 0, 0 + 0, 0 + rect.width(), 0 + rect.height());
				
				return drawable;
			} catch (Exception e) {
				// Any failure yields null and leaves the placeholder empty.
				return null;
			}
		}

		private InputStream fetch(String urlString) throws IOException {
			URL url 			= new URL(urlString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			
			urlConnection.connect();
			
			return urlConnection.getInputStream();
		}
		
		public Rect getImageRect(Drawable image)
		{
		    Rect rect = new Rect();
		    
		    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		    
		    // widthPixels / densityDpi is integer division, e.g. 1080 / 480 gives 2, so scaling
		    // runs in whole steps.
		    int width = (int) (image.getIntrinsicWidth() * metrics.scaledDensity * (metrics.widthPixels / metrics.densityDpi));
		    int height = (int) (image.getIntrinsicHeight() * metrics.scaledDensity * (metrics.widthPixels / metrics.densityDpi));
		    
		    // Width is capped at screen width minus 80 px, with height scaled to keep the aspect
		    // ratio.
		    if ( width > metrics.widthPixels - 80 ) {
		        height = height * (metrics.widthPixels - 80) / width;
		        width = metrics.widthPixels - 80;
		    }
		    
		    rect.set(0, 0, width, height);
		    
		    return rect;
		}
		
	}

	@SuppressWarnings("deprecation")
	public class URLDrawable extends BitmapDrawable {
		// the drawable that you need to set, you could set the initial drawing
		// with the loading image if you need to
		protected Drawable drawable;
		private boolean drawVideoIcon;
		
		public URLDrawable() {
			drawVideoIcon = false;
		}

		@Override
		public void draw(Canvas canvas) {
			// override the draw to facilitate refresh function later
			if (drawable != null) {
				
				drawable.draw(canvas);
				
				if ( drawVideoIcon ) {
					DisplayMetrics metrics = c.getResources().getDisplayMetrics();
					
					Bitmap bitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.video_play_icon_large);
					
					// The icon is centred on the image bounds.
					canvas.drawBitmap(bitmap, drawable.getBounds().centerX() - (bitmap.getWidth() / 2), drawable.getBounds().centerY() - (bitmap.getHeight() / 2), null);
				}
			}
		}
		
		public void setDrawVideoIcon( boolean should )
		{
			drawVideoIcon = should;
		}
	}
}
