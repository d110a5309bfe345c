/*
 * Fetches route sections for a position, speed and user id by calling Network.downloadPaths in the
 * constructor. The JSON reply supplies a session id, a user id and a Sections array, and each
 * array element becomes one PathsSection. A JSONException from parsing is rethrown as a bare
 * IOException, so callers handle bad replies and network errors the same way.
 */
package travel.year.one.entities;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import travel.year.one.utils.Network;

public class PathsSections {

    private String userID;
    private String sessionID;
    /**
     * Starts as an empty list, so getPathsSections never returns null, and it is replaced only
     * after every element has parsed.
     */
    private List<PathsSection> sections = new ArrayList<>();

    public PathsSections(LatLng position, int speed, String uid) throws IOException {
        fetch(position,speed,uid);
    }

    public List<PathsSection> getPathsSections() {
        return sections;
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getUserID() {
        return userID;
    }

    private void fetch(LatLng position, int speed, String uid) throws IOException {
        try {
            String result = Network.downloadPaths(position,speed,uid);
            JSONObject json = new JSONObject(result);

            sessionID = json.getString("SessionID");
            userID = json.getString("UserID");

            JSONArray array = json.getJSONArray("Sections");

            // Elements are collected in a local list and assigned at the end, so a failure partway
            // through leaves sections as it was.
            List<PathsSection> new_sections = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                new_sections.add(new PathsSection(array.getJSONObject(i)));
            }

            sections = new_sections;
        } catch(JSONException e) {
            // The JSONException cause and message are dropped, so callers see an IOException with
            // no detail.
            throw new IOException();
        }
    }
}
