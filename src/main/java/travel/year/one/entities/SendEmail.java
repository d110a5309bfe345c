/*
 * Sends an email address through Network.downloadSendEmail and keeps the reply's boolean status
 * for getStatus. A false status is returned, not thrown, and only an unparsable reply raises
 * IOException.
 */
package travel.year.one.entities;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import travel.year.one.utils.Network;

public class SendEmail {

    private boolean status;

    public SendEmail(String email) throws IOException {
        fetch(email);
    }

    public boolean getStatus() {
        return status;
    }

    private void fetch(String email) throws IOException {
        try {
            String result = Network.downloadSendEmail(email);
            JSONObject json = new JSONObject(result);
            status = json.getBoolean("status");
        } catch(JSONException e) {
            throw new IOException();
        }
    }

}
