/*
 * Submits an email for an account through Network.downloadSetEmail. The object holds no state, so
 * constructing it is the whole operation, and it completes only when the reply's status is true.
 */
package travel.year.one.entities;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import travel.year.one.utils.Network;

public class SetUserEmail {

    /**
     * Throws IOException both when status is false and when the response cannot be parsed.
     */
    public SetUserEmail(String accountID, String email) throws IOException {
        fetch(accountID,email);
    }

    private void fetch(String accountID, String email) throws IOException {
        try {
            String result = Network.downloadSetEmail(accountID,email);
            JSONObject json = new JSONObject(result);

            if (!json.getBoolean("status"))
                throw new IOException();

        } catch(JSONException e) {
            throw new IOException();
        }
    }

}
