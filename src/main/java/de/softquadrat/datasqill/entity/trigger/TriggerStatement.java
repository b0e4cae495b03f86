package de.softquadrat.datasqill.entity.trigger;

/**
 * An SQL statement that runs on the database at the given event, such as "Before Loop"
 */
public record TriggerStatement(String event, Long databaseId, String sql) {
}
