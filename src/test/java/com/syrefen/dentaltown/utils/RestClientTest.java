/*
 * Checks under Robolectric that RestClient.get reaches the test server started by TestSupport,
 * passes the parsed JSON answer to the handler, and leaves the token field in the client's request
 * parameters.
 */
package com.syrefen.dentaltown.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;
import com.syrefen.dentaltown.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    @Test
    public void getReachesTheSettingsServerWithTheTokenField() throws Exception {
        TestSupport.startServer();
        // A one-element array lets the anonymous handler hand back its answer, since inner classes
        // can capture only effectively final locals.
        JsonObject[] answer = new JsonObject[1];
        RestClient client = new RestClient(RuntimeEnvironment.getApplication());
        RequestParams params = new RequestParams();
        params.put("userID", "1");

        client.get("jGetUserByID", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                answer[0] = response;
            }
        });
        TestSupport.waitFor(() -> answer[0] != null);

        // Logged out: token 0, ApiVersion, 2, a phone, then SiteId, as the shipped settings give them.
        assertTrue(client.params.toString(), client.params.toString().contains("tkn=0|3.0|2|1|2"));
        assertEquals(1, answer[0].getAsJsonArray("MemberInfo").size());
    }
}
