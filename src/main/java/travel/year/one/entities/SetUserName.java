/*
 * Sends a nickname for a user id through Network.downloadSetName and keeps the code string from
 * the JSON reply, which getUserCode returns.
 */
package travel.year.one.entities;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import travel.year.one.utils.Network;

public class SetUserName {

    private String code;

    public SetUserName(String userID, String nick) throws IOException {
        fetch(userID,nick);
    }

    public String getUserCode() {
        return code;
    }

    private void fetch(String userID, String nick) throws IOException {
        try {
            String result = Network.downloadSetName(userID,nick);
            JSONObject json = new JSONObject(result);

            // A missing code key throws JSONException, which becomes IOException, so the
            // constructor fails rather than leaving code null.
            code = json.getString("code");

        } catch(JSONException e) {
            throw new IOException();
        }
    }

}
