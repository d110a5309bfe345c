/*
 * Holds one snapshot of journey progress parsed from a JSON object, tagged by the caller as
 * distance-based or step-based. The numeric fields are required, and a missing one throws
 * JSONException. avgSpeedPerDay alone may be absent and then stays null. today is read from
 * whichever of todaySteps or todayDistance the object contains.
 */
package travel.year.one.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Stats {

    public enum StatsType {
        DISTANCE,
        STEPS
    };

    private StatsType type;

    private int journeyDay;
    private int journeyLength;
    private double avgSpeedInitialGoal;
    /**
     * Boxed so that null can mean no per-day average, which is different from 0.0.
     */
    private Double avgSpeedPerDay = null;
    private double todayTarget;
    private double today;
    private double total;
    private double current;

    public Stats(StatsType type, JSONObject json) throws JSONException {
        this.type = type;
        journeyDay = json.getInt("journeyDay");
        journeyLength = json.getInt("journeyLength");
        avgSpeedInitialGoal = json.getDouble("avgSpeedInitialGoal");
        todayTarget = json.getDouble("todayTarget");
        current = json.getDouble("current");
        total = json.getDouble("total");

        if (!json.isNull("avgSpeedPerDay"))
            avgSpeedPerDay = json.getDouble("avgSpeedPerDay");

        // todaySteps wins when both keys exist, and if neither exists getDouble throws. The key
        // choice ignores type, so a DISTANCE snapshot that contains todaySteps still reads steps.
        if (json.has("todaySteps"))
            today = json.getDouble("todaySteps");
        else
            today = json.getDouble("todayDistance");
    }

    public StatsType getType() {
        return type;
    }

    public int getJourneyDay() {
        return journeyDay;
    }

    public int getJourneyLength() {
        return journeyLength;
    }

    public double getAvgSpeedInitialGoal() {
        return avgSpeedInitialGoal;
    }

    public Double getAvgSpeedPerDay() {
        return avgSpeedPerDay;
    }

    public double getTodayTarget() {
        return todayTarget;
    }

    public double getToday() {
        return today;
    }

    public double getTotal() {
        return total;
    }

    public double getCurrent() {
        return current;
    }

}
