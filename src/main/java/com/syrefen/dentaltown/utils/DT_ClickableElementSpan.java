/*
 * A clickable text span that opens a linked media element. Links on a YouTube host are rewritten
 * to a standard watch URL and handed to whatever app views it, and every other link goes with its
 * title to VideoActivity for in-app playback. DT_TagHandler builds these spans from acet tags.
 */
package com.syrefen.dentaltown.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;

import com.syrefen.dentaltown.VideoActivity;

import java.util.List;

public class DT_ClickableElementSpan extends ClickableSpan {

    private String source;
    private String title;
    private Context context;

    public DT_ClickableElementSpan(String src, String ti, Context c) {
        source = src;
        title = ti;
        context = c;
    }

    @Override
    public void onClick(View widget){
        Log.d("Dentaltown", "Element Clicked: " + source);

        // Play sound effect
        widget.playSoundEffect(SoundEffectConstants.CLICK);

        Uri uri = Uri.parse(source);
        String domain = uri.getHost();
        Log.d(" domain.. ", String.valueOf(domain));
        if (domain != null && domain.contains("youtube")) {

            List<String> segments = uri.getPathSegments();
            Log.d(" path segments.. ", segments.toString());
            String videoId = segments.get(segments.size() - 1);
            if (videoId != null) {
                source = "https://www.youtube.com/watch?v=" + videoId;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(source));
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, VideoActivity.class);
            intent.putExtra("com.syrefen.dentaltown.VIDEO_URL", source);
            intent.putExtra("com.syrefen.dentaltown.VIDEO_TITLE", title);

            context.startActivity(intent);
        }
    }
}
