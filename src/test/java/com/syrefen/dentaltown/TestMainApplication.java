package com.syrefen.dentaltown;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.syrefen.dentaltown.fragments.LoginFragment;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.services.MusicService;

import org.robolectric.Robolectric;

/**
 * Robolectric starts this in place of the manifest's MainApplication: the same application, with the
 * system's part done first, which Robolectric doesn't do by itself: the manifest's content providers
 * are created, and binding MusicService hands back its binder. Each test is a new process for the app,
 * so the static state that a process starts without is cleared (Robolectric keeps classes between tests).
 */
public class TestMainApplication extends MainApplication {

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        User.getInstance().logout();
        LoginFragment.setShown(false);
        MainActivity.staticActivity = null;
        try {
            for (ProviderInfo p : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers)
                Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(p.name), p.authority);
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        MusicService service = Robolectric.setupService(MusicService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, MusicService.class),
                service.onBind(new Intent(this, MusicService.class)));
        super.onCreate();
    }
}
