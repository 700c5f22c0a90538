/*
 * Callback base class with empty onSuccess, onFailure and onFinish, so callers override only the
 * hooks they need.
 */
package com.syrefen.dentaltown.utils;

import com.google.gson.JsonObject;

public class RestClientResponseHandler {

	public void onSuccess( JsonObject response ){};
	public void onFailure(){};
    public void onFinish(){};

}
