package com.winlator.inputcontrols;

import android.content.Context;

import app.jalmetra.inputcontrols.ControlProfileSection;
import com.winlator.widget.InputControlsView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * A control profile: its name, the control settings it holds, each section as the JSON its
 * settings keep, and the on-screen controls it lays out. {@link InputControlsManager} keeps the
 * library's profiles as files; one that is not listed there only shows a layout.
 */
public class ControlsProfile {
    private final int id;
    private String name;
    private boolean listed = true;
    private final LinkedHashMap<String, String> sections = new LinkedHashMap<>();
    private final List<ControlElement> elements = new ArrayList<>();

    public ControlsProfile(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public ControlsProfile(Context context, int id) {
        this(id, "");
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean isListed() { return listed; }
    public void setListed(boolean listed) { this.listed = listed; }

    /** Section name to that section's settings (JSON). */
    public LinkedHashMap<String, String> getSections() { return sections; }

    public List<ControlElement> getElements() { return elements; }

    /** Lays out the controls that [json]'s "elements" hold, for [view] to show. */
    public void loadElementsFromJson(InputControlsView view, JSONObject json) {
        elements.clear();
        JSONArray list = json.optJSONArray("elements");
        for (int i = 0; list != null && i < list.length(); i++) {
            ControlElement element = ControlElement.fromJson(list.optJSONObject(i));
            if (element != null) elements.add(element);
        }
        view.invalidate();
    }

    /** Lays out the controls of this profile's own layout section, for [view] to show. */
    public void loadElements(InputControlsView view) throws JSONException {
        String layout = sections.get(ControlProfileSection.LAYOUT.name());
        loadElementsFromJson(view, new JSONObject(layout != null ? layout : "{}"));
    }

    public JSONObject toJson() throws JSONException { return toJson(sections.keySet()); }

    /** This profile with only [only] of its sections. */
    public JSONObject toJson(Set<String> only) throws JSONException {
        JSONObject held = new JSONObject();
        for (String key : sections.keySet()) if (only.contains(key)) held.put(key, new JSONObject(sections.get(key)));
        return new JSONObject().put("id", id).put("name", name).put("sections", held);
    }

    public static ControlsProfile fromJson(JSONObject json) throws JSONException { return fromJson(json, json.getInt("id")); }

    /** The profile [json] holds, under [id]. */
    public static ControlsProfile fromJson(JSONObject json, int id) throws JSONException {
        ControlsProfile profile = new ControlsProfile(id, json.optString("name"));
        JSONObject held = json.optJSONObject("sections");
        if (held == null) return profile;
        for (Iterator<String> keys = held.keys(); keys.hasNext(); ) {
            String key = keys.next();
            profile.sections.put(key, held.getJSONObject(key).toString());
        }
        return profile;
    }
}
