package de.softquadrat.datasqill.modules;

/**
 * A dependency of the action on a database object, with its validation status such as UNKNOWN
 */
public record datasqillPhysActionDep(Long databaseId, String objectOwner, String objectName, String status,
        String objectType) {
}
