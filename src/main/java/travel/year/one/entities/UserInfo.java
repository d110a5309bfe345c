/*
 * Loads the nick, email and account id for a user through Network.downloadUserInfo, parsing the
 * JSON reply once in the constructor.
 */
package travel.year.one.entities;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import travel.year.one.utils.Network;

public class UserInfo {

    private String nick;
    private String email;
    private String accountID;

    public UserInfo(String user) throws IOException {
        fetch(user);
    }

    public String getUserNick() {
        return nick;
    }

    public String getUserEmail() {
        return email;
    }

    public String getAccountID() {
        return accountID;
    }

    private void fetch(String user) throws IOException {
        try {
            String result = Network.downloadUserInfo(user);
            JSONObject json = new JSONObject(result);

            // Every field is optional: a missing key or a JSON null becomes Java null. An
            // IOException comes only from a reply that cannot be parsed as a JSON object.
            nick = json.isNull("nick") ? null : json.getString("nick");
            email = json.isNull("email") ? null : json.getString("email");
            accountID = json.isNull("accountID") ? null : json.getString("accountID");
        } catch(JSONException e) {
            throw new IOException();
        }
    }

}
