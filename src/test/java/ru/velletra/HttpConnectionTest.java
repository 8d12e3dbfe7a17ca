/*
 * Checks that HttpConnection reports a request the server does not know through onFailure, passing
 * on the server's error text. It also checks that the server received the androidId field and an
 * md5 of the whole parameter string.
 */
package ru.velletra;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest extends AppTest {

    @Test
    public void unknownRequestComesBackAsFailure() throws Exception {
        // A one-element array, so the anonymous callback, which runs later, can leave its outcome
        // where the waitFor condition reads it.
        String[] outcome = new String[1];
        new HttpConnection(app, "mod=noSuchThing&androidId=42", new CustomCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                outcome[0] = "success";
            }

            @Override
            public void onFailure(String errorMessage) {
                outcome[0] = errorMessage;
            }
        }).execute();
        waitFor(() -> outcome[0] != null);
        assertEquals("Response ERROR in DATA: unknown mod noSuchThing", outcome[0]);
        assertEquals("42", server.requests("noSuchThing").get(0).get("androidId"));
        assertEquals(HttpConnection.md5("mod=noSuchThing&androidId=42"), server.requests("noSuchThing").get(0).get("md5"));
    }
}
