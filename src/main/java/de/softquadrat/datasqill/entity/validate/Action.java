/*
 * Describes the action a request performs: its command text, named string attributes, source and
 * target objects and the executing host. Attribute lookups fall back to the caller's default.
 * getSourceServerId reduces the sources to the one database id they share.
 */
package de.softquadrat.datasqill.entity.validate;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Action {

    private String action;
    /**
     * Empty immutable defaults, so lookups and loops still work when the request leaves these
     * fields out.
     */
    private Map<String, String> attributes = Map.of();
    private List<ObjectDs> sources = List.of();
    private List<ObjectDs> targets = List.of();
    private long executingHostId;

    public String getAction() {
        return action;
    }

    public char getAttributesChar(String name, char defaultValue) {
        String value = attributes.get(name);
        // A missing or empty value gives the default; otherwise only the first character counts,
        // so "Yes" reads as 'Y'.
        return value == null || value.isEmpty() ? defaultValue : value.charAt(0);
    }

    public String getAttributesString(String name, String defaultValue) {
        return attributes.getOrDefault(name, defaultValue);
    }

    public List<ObjectDs> getSources() {
        return sources;
    }

    public List<ObjectDs> getTargets() {
        return targets;
    }

    public long getExecutingHostId() {
        return executingHostId;
    }

    /**
     * The database id that the sources share: null where fewer than minSources sources carry one, -1 where they
     * differ.
     */
    public Long getSourceServerId(int minSources) {
        // Example: ids 1 and 2 give -1, and ids 1 and 1 give 1. No ids give null even with
        // minSources 0.
        List<Long> ids = sources.stream().map(ObjectDs::getDatabaseId).filter(Objects::nonNull).toList();
        if (ids.size() < minSources || ids.isEmpty()) {
            return null;
        }
        return ids.stream().distinct().count() == 1 ? ids.get(0) : -1L;
    }
}
