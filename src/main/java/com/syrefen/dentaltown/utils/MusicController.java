/*
 * MediaController whose hide does nothing, so once shown the playback controls stay on screen.
 */
package com.syrefen.dentaltown.utils;

import android.content.Context;
import android.widget.MediaController;

public class MusicController extends MediaController {

    public MusicController(Context context) {
        super(context);
    }

    @Override
    public void hide() {
        // don't hide the controls
    }
}
