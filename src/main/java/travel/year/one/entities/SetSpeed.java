/*
 * Sends a new speed for a session through Network.downloadSetSpeed and keeps no result, so
 * returning from the constructor is the only sign of success.
 */
package travel.year.one.entities;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import travel.year.one.utils.Network;

public class SetSpeed {

    public SetSpeed(String sessionid, String speed) throws IOException {
        fetch(sessionid,speed);
    }

    private void fetch(String sessionid, String speed) throws IOException {
        try {
            String result = Network.downloadSetSpeed(sessionid,speed);
            JSONObject json = new JSONObject(result);

            // A false status and a malformed reply both end in the same bare IOException.
            if (!json.getBoolean("status"))
                throw new IOException();

        } catch(JSONException e) {
            throw new IOException();
        }
    }

}
