/*
 * Keeps a per-day step count keyed by local date in "yyyyMMdd" form and saves the whole object to
 * a private file with Java serialization. getInstance lazily loads the single instance from that
 * file, or starts empty when the file is missing or unreadable. The mutators change the map and
 * then rewrite the file, either every time or, for addSteps, only on some calls. getSpeed and
 * getStats read the map and turn steps into kilometres using Settings.getStepLength. Instance
 * methods synchronize on the one instance, which also guards the shared formatter.
 */
package travel.year.one.utils;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import travel.year.one.activities.Application;

public class StepsStorage implements Serializable {
    private static final String STEPS_FILE_NAME = "sstorage.dat";
    /**
     * Changing this value makes files saved earlier fail to deserialize, and getInstance then
     * falls back to an empty history.
     */
    private static final long serialVersionUID = 0;
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside synchronized instance methods of
     * the single instance.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
    private static StepsStorage instance = null;
    /**
     * transient, so it is not saved and is 0 again after each load; it only paces disk writes in
     * addSteps.
     */
    private transient int cnt = 0;
    /**
     * Date key to that day's total step count; it is the only state written to disk.
     */
    private Map<String, Long> stepsHistory = new HashMap<>();

    private StepsStorage() {
    }

    synchronized static public StepsStorage getInstance() {
        if (instance == null) {
            try (final ObjectInputStream ois = new ObjectInputStream(Application.getContext().openFileInput(STEPS_FILE_NAME))) {
                instance = (StepsStorage) ois.readObject();
            } catch (final IOException | ClassNotFoundException e) {
                // Covers both a missing file and a corrupt one; the empty instance replaces the
                // file on its next save.
                instance = new StepsStorage();
            }
        }
        return instance;
    }

    synchronized public void clear() {
        stepsHistory = new HashMap<>();
        // MODE_PRIVATE truncates the file; write errors are swallowed, so the in-memory state can
        // run ahead of the disk.
        try (final ObjectOutputStream oos = new ObjectOutputStream(Application.getContext().openFileOutput(STEPS_FILE_NAME, Context.MODE_PRIVATE))) {
            oos.writeObject(this);
        } catch (final IOException ignored) {
        }
    }

    /**
     * Replaces today's total instead of adding to it, and always writes the file.
     */
    synchronized public void setSteps(Long steps) {
        final String key = formatter.format(Calendar.getInstance().getTime());
        stepsHistory.put(key, steps);
        try (final ObjectOutputStream oos = new ObjectOutputStream(Application.getContext().openFileOutput(STEPS_FILE_NAME, Context.MODE_PRIVATE))) {
            oos.writeObject(this);
        } catch (final IOException ignored) {
        }
    }

    /**
     * Example: the first call of a day with steps=3 stores 3 and increments cnt to 1, with no save
     * unless forced; a call with steps=12 saves at once. Increments not yet saved are lost if the
     * process ends before the next save.
     */
    synchronized public void addSteps(Long steps, boolean forceSave) {
        final String key = formatter.format(Calendar.getInstance().getTime());
        if (stepsHistory.containsKey(key))
            stepsHistory.put(key, stepsHistory.get(key) + steps);
        else
            stepsHistory.put(key, steps);
        // Persist on demand, every 25th call, or on a large increment
        if (forceSave || (++cnt) % 25 == 0 || steps > 10) {
            try (final ObjectOutputStream oos = new ObjectOutputStream(Application.getContext().openFileOutput(STEPS_FILE_NAME, Context.MODE_PRIVATE))) {
                oos.writeObject(this);
            } catch (final IOException ignored) {
            }
        }
    }

    synchronized private long getSteps(Calendar day) {
        final String key = formatter.format(day.getTime());
        final Long value = stepsHistory.get(key);
        // Days with no entry count as 0 steps.
        return (value != null) ? value : 0;
    }

    /**
     * Average kilometres per recorded day, rounded and never below 2. Example: entries of 10000
     * and 6000 steps with length 0.6 give 16000*0.6/2/1000 = 4.8, which rounds to 5; an empty
     * history returns 2.
     */
    synchronized public int getSpeed() {
        long sum = 0;
        long days = 0;
        for (Map.Entry<String, Long> record : stepsHistory.entrySet()) {
            days++;
            sum += record.getValue();
        }
        return days > 0 ? Math.max(2, Math.round(sum * Settings.getStepLength() / days / 1000)) : 2;
    }

    // Returns kilometres and steps for each day from cal up to today, as consecutive pairs
    synchronized public List<String> getStats(Calendar cal) {
        final List<String> result = new ArrayList<>();
        final Calendar today = Calendar.getInstance();
        // Cloned so the caller's Calendar is not changed; truncating to midnight makes each step
        // land on the start of a day.
        final Calendar current = (Calendar) cal.clone();
        current.set(Calendar.MILLISECOND, 0);
        current.set(Calendar.SECOND, 0);
        current.set(Calendar.MINUTE, 0);
        current.set(Calendar.HOUR_OF_DAY, 0);
        final float length = Settings.getStepLength();
        // today holds the current time, so today's midnight is before it and is included. Example:
        // a start two days back gives 3 days and 6 strings, and a start after today gives an empty
        // list.
        while (current.before(today) || current.equals(today)) {
            final Long value = getSteps(current);
            result.add(String.valueOf(value * length / 1000));
            result.add(String.valueOf(value));
            current.add(Calendar.DATE, 1);
        }
        return result;
    }
}
