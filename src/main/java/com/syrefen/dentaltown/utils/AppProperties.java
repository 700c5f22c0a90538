package com.syrefen.dentaltown.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's read-only settings, loaded once from the properties file that ships in assets.
 * Once loaded, they can be read with a null context.
 */
public class AppProperties {

    private static final String FILE = "app.properties";
    private static AppProperties instance;

    private final Properties properties = new Properties();

    private AppProperties(Context context) {
        try ( InputStream in = context.getApplicationContext().getAssets().open(FILE) ) {
            properties.load(in);
        }
        catch ( IOException ex ) {
            throw new IllegalStateException("can't read " + FILE, ex);
        }
    }

    public static synchronized AppProperties getInstance(Context context) {
        if ( instance == null )
            instance = new AppProperties(context);

        return instance;
    }

    public static String property(Context context, String key) {
        return getInstance(context).getProperty(key);
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }
}
