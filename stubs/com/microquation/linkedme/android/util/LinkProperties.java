// Stand-in for the LinkedME deep-link SDK: the properties a link is built from.
package com.microquation.linkedme.android.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LinkProperties {
    private String channel;
    private String feature;
    private final List<String> tags = new ArrayList<String>();
    private final Map<String, String> controlParams = new LinkedHashMap<String, String>();

    public LinkProperties setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public LinkProperties setFeature(String feature) {
        this.feature = feature;
        return this;
    }

    public LinkProperties addTag(String tag) {
        tags.add(tag);
        return this;
    }

    public LinkProperties addControlParameter(String key, String value) {
        controlParams.put(key, value);
        return this;
    }

    public String getChannel() {
        return channel;
    }

    public String getFeature() {
        return feature;
    }

    public List<String> getTags() {
        return tags;
    }

    public Map<String, String> getControlParams() {
        return controlParams;
    }

    /** Flat request parameters: channel, feature, tags (comma-joined) and each control parameter. */
    public JSONObject toParams() {
        JSONObject params = new JSONObject();
        try {
            if (channel != null) params.put("channel", channel);
            if (feature != null) params.put("feature", feature);
            if (!tags.isEmpty()) params.put("tags", android.text.TextUtils.join(",", tags));
            for (Map.Entry<String, String> e : controlParams.entrySet()) {
                params.put(e.getKey(), e.getValue());
            }
        } catch (JSONException ignored) {
            // keys are never null
        }
        return params;
    }
}
