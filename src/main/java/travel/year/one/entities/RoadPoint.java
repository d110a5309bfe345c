/*
 * Builds one point along a route from a JSON object. Name, Distance, ETA and Important are
 * required, and getString, getDouble, getInt or getBoolean throws for any of them that is missing.
 * Photo, PhotoBig and Description are optional. The Type string is mapped onto PointType, with
 * Other as the fallback.
 */
package travel.year.one.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class RoadPoint {

    /**
     * valueOf matches these constant names exactly and is case-sensitive, so renaming any of them,
     * including Achivement, changes which Type strings are recognised.
     */
    public enum PointType {
        River,
        Border,
        City,
        BigCity,
        POI,
        Achivement,
        Other
    };

    private String name;
    private String description;
    private String photo;
    private String bigPhoto;
    private Double distance;
    private PointType type;
    private Integer eta;
    private Boolean important;

    public RoadPoint(JSONObject json) throws JSONException {

        // This default makes getDescription return an empty string rather than null when
        // Description is absent. photo and bigPhoto stay null instead.
        description = "";

        name = json.getString("Name");
        distance = json.getDouble("Distance");
        eta = json.getInt("ETA");
        important = json.getBoolean("Important");

        if (json.has("Photo"))
            photo = json.getString("Photo");

        if (json.has("PhotoBig"))
            bigPhoto = json.getString("PhotoBig");

        if (json.has("Description"))
            description = json.getString("Description");

        // A missing Type key and an unknown name both end in the catch. For example, Type "Lake"
        // makes valueOf throw IllegalArgumentException, so the type becomes Other.
        try {
            type = PointType.valueOf(json.getString("Type"));
        } catch(Exception e) {
            type = PointType.Other;
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Double getDistance() {
        return distance;
    }

    public PointType getType() {
        return type;
    }

    public String getPhoto() {
        return photo;
    }

    public String getBigPhoto() {
        return bigPhoto;
    }

    public Integer getETA() { return eta; }

    public Boolean isImportant() {
        return important;
    }
}
