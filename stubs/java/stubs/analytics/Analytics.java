package stubs.analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics service: events are recorded in memory, never sent.
 */
public class Analytics {

    private static final List<String> events = new ArrayList<>();

    public static synchronized void send(String category, String action, String label, Long value) {
        events.add(category + "/" + action + "/" + label + "/" + value);
    }

    public static synchronized List<String> events() {
        return new ArrayList<>(events);
    }
}
