/*
 * Immutable analytics event built from a category, an action, and an optional label and numeric
 * value. Its name joins category and action with a hyphen, for example "Likes" and "Unlike" give
 * "Likes-Unlike". The label is the only property exported, either as a map or as a JSON object.
 */
package net.solbeno.android.qube.analytics;

import java.util.Collections;
import java.util.Map;

import net.solbeno.android.qube.reporter.Reporter;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEvent {

    public final String action;
    public final String category;
    public final String label;
    public final long value;

    public AnalyticsEvent(String category, String action) {
        this(category, action, null, 0);
    }

    public AnalyticsEvent(String category, String action, String label, long value) {
        this.action = action;
        this.category = category;
        this.label = label;
        this.value = value;
    }

    public String getName() {
        return category + "-" + action;
    }

    public Map<String, String> getPropertiesAsMap() {
        // A null label yields an empty map rather than a map holding null.
        return label != null ? Collections.singletonMap("label", label) : Collections.EMPTY_MAP;
    }

    public JSONObject getPropertiesAsJson() {
        JSONObject properties = new JSONObject();
        try {
            // With a null label, put removes the key, so the object stays empty.
            properties.put("label", label);
        } catch (JSONException e) {
            Reporter.reportException(e);
            properties = new JSONObject();
        }
        return properties;
    }

    @Override
    public String toString() {
        // The value appears only when a label is set; label "x" with value 3 gives
        // "Likes-Unlike-x-3".
        return getName() + (label == null ? "" : "-" + label + "-" + value);
    }

}
