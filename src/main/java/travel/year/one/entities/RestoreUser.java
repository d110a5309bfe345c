/*
 * Asks the server, through Network.downloadRestore, for the state tied to an account id and a
 * device id. Parsing happens once in the constructor, which keeps the path, session, user code,
 * user id and account id from the JSON reply. A JSONException is turned into an IOException.
 */
package travel.year.one.entities;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import travel.year.one.utils.Network;

public class RestoreUser {

    private String pathID;
    private String sessionID;
    private String userCode;
    private String userID;
    private String accountID;

    public RestoreUser(String accountID, String deviceID) throws IOException {
        fetch(accountID,deviceID);
    }

    public String getPathID() {
        return pathID;
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getUserID() {
        return userID;
    }

    public String getAccountID() {
        return accountID;
    }

    private void fetch(String accountID, String deviceID) throws IOException {
        try {
            String result = Network.downloadRestore(accountID,deviceID);
            JSONObject json = new JSONObject(result);

            // isNull is true both for a missing key and for JSON null, so these four fields become
            // Java null in either case instead of throwing.
            pathID = json.isNull("PathID") ? null : json.getString("PathID");
            sessionID = json.isNull("SessionID") ? null : json.getString("SessionID");
            userCode = json.isNull("code") ? null : json.getString("code");
            userID = json.isNull("userID") ? null : json.getString("userID");

            // accountID is required, unlike the fields above: if it is missing, getString throws
            // and the whole restore fails. The stored value comes from the reply, not from the
            // constructor argument.
            this.accountID = json.getString("accountID");

        } catch(JSONException e) {
            throw new IOException();
        }
    }

}
