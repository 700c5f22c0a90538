package com.syrefen.dentaltown.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.syrefen.dentaltown.R;

import java.io.IOException;

/**
 * Scaling, orientation and overlays for images that are uploaded or shown.
 */
public class ImageUtility {

    /** Scales the bitmap so that its longer side is at most maxSize, keeping its aspect. */
    public static Bitmap scaleDown(Bitmap img, float maxSize, boolean filter) {
        float ratio = Math.min(maxSize / img.getWidth(), maxSize / img.getHeight());
        if (ratio >= 1)
            return img;
        return Bitmap.createScaledBitmap(img, Math.round(ratio * img.getWidth()), Math.round(ratio * img.getHeight()), filter);
    }

    /** The clockwise rotation in degrees that shows the image file upright, from its EXIF data. */
    public static int getOrientation(Uri uri) {
        try {
            switch (new ExifInterface(uri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /** The rotation of a picked gallery image: the media store's orientation, else the file's EXIF data. */
    public static int getOrientationForPostImage(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst())
                return cursor.getInt(0);
        } catch (RuntimeException e) {
            // no orientation column for this uri
        }
        return "file".equals(uri.getScheme()) ? getOrientation(uri) : 0;
    }

    /** Draws the video play icon at the centre of a copy of the source, which is recycled. */
    public static Bitmap overlayVideoIcon(Bitmap source, Context context) {
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.video_play_icon_large);
        new Canvas(result).drawBitmap(icon, (result.getWidth() - icon.getWidth()) / 2f, (result.getHeight() - icon.getHeight()) / 2f, null);
        source.recycle();
        return result;
    }
}
