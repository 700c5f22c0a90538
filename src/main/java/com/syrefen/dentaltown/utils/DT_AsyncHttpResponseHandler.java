package com.syrefen.dentaltown.utils;

import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.nio.charset.StandardCharsets;

import cz.msebera.android.httpclient.Header;

/**
 * Turns a loopj response into RestClientResponseHandler calls on the main thread: the body parsed
 * as a JSON object goes to onSuccess; transport errors, HTTP errors and bodies that are not a JSON
 * object go to onFailure. onFinish follows either.
 */
public class DT_AsyncHttpResponseHandler extends AsyncHttpResponseHandler {

    public interface RestClientListener {
        void onResendRequest();
    }

    private final RestClientListener listener;
    private final RestClientResponseHandler handler;

    public DT_AsyncHttpResponseHandler(RestClientListener listener, RestClientResponseHandler handler) {
        super(Looper.getMainLooper());
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        JsonObject json = null;
        try {
            String body = responseBody == null ? "" : new String(responseBody, StandardCharsets.UTF_8);
            JsonElement element = new JsonParser().parse(body);
            if (element != null && element.isJsonObject())
                json = element.getAsJsonObject();
        } catch (RuntimeException ex) {
            Log.d("Dentaltown", "Response is not JSON: " + ex.getMessage());
        }
        if (handler != null) {
            if (json != null)
                handler.onSuccess(json);
            else
                handler.onFailure();
            handler.onFinish();
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        Log.d("Dentaltown", "Request failed: " + statusCode + " " + error);
        if (handler != null) {
            handler.onFailure();
            handler.onFinish();
        }
    }
}
