/*
 * STAND-IN for the app's analytics service, which is not rebuilt here. It sends nothing: it keeps
 * each tracked event, with its properties, in memory, where a run or test can read them.
 */
package analytics;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Analytics {

    /** One tracked event. */
    public static class Event {
        public final String name;
        public final JSONObject properties;

        Event(String name, JSONObject properties) {
            this.name = name;
            this.properties = properties;
        }
    }

    private final List<Event> mEvents = new ArrayList<>();

    public void track(String name) {
        track(name, null);
    }

    public synchronized void track(String name, JSONObject properties) {
        mEvents.add(new Event(name, properties));
    }

    /** @return the events tracked so far, oldest first. */
    public synchronized List<Event> getEvents() {
        return new ArrayList<>(mEvents);
    }
}
