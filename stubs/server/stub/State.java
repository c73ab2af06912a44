// Part of the stand-in for the app's servers: what it remembers between requests (in memory only).
package stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONObject;

public final class State {
    /** visitor_id -> {visitor_id, created, the parameters it was asked with}. */
    public static final Map<String, JSONObject> visitors = new ConcurrentHashMap<>();
    /** session_id -> {session_id, session_date, visitor_id, user_id, device fields}. */
    public static final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    /** user_id -> user, and the same objects by e-mail (lower case). */
    public static final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    public static final Map<String, JSONObject> usersByEmail = new ConcurrentHashMap<>();
    /** Request.who() -> compared products, -> collected items, and -> pages the shopping browser logged as clicked. */
    public static final Map<String, List<JSONObject>> history = new ConcurrentHashMap<>();
    public static final Map<String, List<JSONObject>> collections = new ConcurrentHashMap<>();
    public static final Map<String, List<JSONObject>> clicks = new ConcurrentHashMap<>();
    /** user_id -> push profile. */
    public static final Map<String, JSONObject> pushProfiles = new ConcurrentHashMap<>();

    private static final AtomicLong ids = new AtomicLong(100000);

    /** A fresh numeric id, unique within this run ("100001", "100002", ...). */
    public static String newId() { return Long.toString(ids.incrementAndGet()); }

    /** The list kept for this caller in one of the per-caller maps, created empty. */
    public static List<JSONObject> listOf(Map<String, List<JSONObject>> map, String who) {
        return map.computeIfAbsent(who, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    /** Forgets everything (for tests that need a clean server). */
    public static void reset() {
        visitors.clear(); sessions.clear(); users.clear(); usersByEmail.clear();
        history.clear(); collections.clear(); clicks.clear(); pushProfiles.clear();
    }

    private State() { }
}
