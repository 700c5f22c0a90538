/*
 * Sends GET and POST requests through loopj's AsyncHttpClient, building the full address from
 * AppProperties base URLs. When appendToken is set, it adds a "tkn" parameter made from the stored
 * user token, the ApiVersion property and a phone or tablet flag. Each call stores its url,
 * params, method and handler in fields. That lets onResendRequest, reached through the
 * DT_AsyncHttpResponseHandler that wraps the caller's handler, repeat the last request. Because
 * that state is per instance, one RestClient remembers only its most recent request.
 */
package com.syrefen.dentaltown.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.syrefen.dentaltown.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

public class RestClient implements DT_AsyncHttpResponseHandler.RestClientListener {

	/**
	 * Timeout in milliseconds: 60 * 1000 = 60000, one minute.
	 */
	public static final int DEFAULT_TIMEOUT = 60 * 1000;

	public Context context;

    public String url;
    public Boolean urlEncoding = false;
    public RequestParams params;
    public Boolean appendToken = true;
    private RestClientResponseHandler responseHandler;
    private String method;
    private String apiVersion = "";
    private Boolean inProduction = true;
    /**
     * When true, getApiUrl switches to the classified-uploads base URLs instead of the site URLs.
     */
    public Boolean requestingUploadToken = false;

    //constructor
	public RestClient( Context c ) {
        this.context = c;
        this.apiVersion = AppProperties.getInstance(c).getProperty("ApiVersion");

        try
        {
            // The preference read sits in a try, so a failing context only logs and leaves
            // inProduction true.
            SharedPreferences settings = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
            this.inProduction = settings.getBoolean("UseProductionApis", true);
            this.inProduction = true;
        }
        catch ( Exception ex ) {
            Log.d(" exception! ", "settings is null");
            ex.printStackTrace();
        }
	}

    public void get( String url, RequestParams params, RestClientResponseHandler response)
    {
        get(false, url, params, response);
    }

    public void post( String url, RequestParams params, RestClientResponseHandler response)
    {
        post(false, url, params, response);
    }

    public void get( Boolean useSSL, String url, RequestParams params, RestClientResponseHandler response )
    {
        this.url = url;
        this.params = params;
        method = "get";
        responseHandler = response;


        // params must be non-null here, because toString and the later put would throw otherwise.
        Log.d("dentaltown", "params? " + params.toString());

        if ( appendToken )
        {
            // Without a context these defaults stay: token "0" and device "1". A tablet resource
            // flag makes the device "2".
            String token = "0";
            String device = "1";

            if ( context != null ) {
                SharedPreferences settings = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);

                if ( settings != null )
                    token = settings.getString("token", "0");

                if ( context.getResources().getBoolean(R.bool.isTablet) )
                    device = "2";
            }

			// Example: token "abc" and ApiVersion "5" on a phone give "abc|5|2|1|" followed by the
			// SiteId property.
			params.put("tkn", token + "|" + apiVersion + "|2|" + device + "|" + AppProperties.property(null, "SiteId") );
        }

        Log.d(" url? ", getApiUrl(url));

        // The arguments turn the no-response fix off and use ports 80 and 443 for http and https.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.setTimeout(DEFAULT_TIMEOUT);
		client.setURLEncodingEnabled(urlEncoding);
        client.get( useSSL ? getSSLApiUrl(url) : getApiUrl(url), params, new DT_AsyncHttpResponseHandler( this, response ) );
    }

    public void post( Boolean useSSL, String url, RequestParams params, RestClientResponseHandler response )
    {
        this.url = url;
        Log.d(" url? ", url);
        this.params = params;
        method = "post";
        responseHandler = response;

        if ( appendToken )
        {
            String token = "0";
            String device = "1";

            if ( context != null ) {
                SharedPreferences settings = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);

                if ( settings != null )
                    token = settings.getString("token", "0");

                if ( context.getResources().getBoolean(R.bool.isTablet) )
                    device = "2";
            }

            // token is "0" unless the preference holds another value, so this skips only a stored
            // empty string. Unlike get, no SiteId segment is added.
            if ( !token.isEmpty() )
                params.put("tkn", token + "|" + apiVersion + "|2|" + device );
        }

        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.setURLEncodingEnabled(urlEncoding);
        client.setTimeout(DEFAULT_TIMEOUT);

        // Post uses the SSL base URL when useSSL is set.
        client.post( useSSL ? getSSLApiUrl(url) : getApiUrl(url), params, new DT_AsyncHttpResponseHandler( this, response ));
    }

    /**
     * The base URL is joined directly to url with no separator added, so url must begin with
     * whatever the base lacks. Upload-token requests take precedence over the production/debug
     * choice.
     */
    private String getApiUrl(String url)
    {
        if ( requestingUploadToken )
        {
            if ( !inProduction ) {
                Log.d( " DEBUG URL ", AppProperties.getInstance(context).getProperty("DebugClassifiedUploadsUrl") + url );
                return AppProperties.getInstance(context).getProperty("DebugClassifiedUploadsUrl") + url;
            }
            else {
                Log.d( " PROD URL ", AppProperties.getInstance(context).getProperty("ClassifiedUploadsUrl") + url );
                return AppProperties.getInstance(context).getProperty("ClassifiedUploadsUrl") + url;
            }
        }

        if ( !inProduction )
        {
            Log.d( " DEBUG URL ", AppProperties.getInstance(context).getProperty("DebugUrl") + url );
            return AppProperties.getInstance(context).getProperty("DebugUrl") + url;
        }

        return AppProperties.getInstance(context).getProperty("SiteUrl") + url;
    }

    private String getSSLApiUrl(String url)
    {
        if ( !inProduction )
            return AppProperties.getInstance(context).getProperty("DebugSSLUrl") + url;
        else
            return AppProperties.getInstance(context).getProperty("SiteSSLUrl") + url;
    }

    @Override
    public void onResendRequest() {
        // Replays the stored request. Calling get or post again also puts "tkn" anew from the
        // current stored token.
        if ( method.equalsIgnoreCase("get") ) {
            get( url, params, responseHandler );
        } else if ( method.equalsIgnoreCase("post") ) {
            post( url, params, responseHandler );
        }
    }
}
