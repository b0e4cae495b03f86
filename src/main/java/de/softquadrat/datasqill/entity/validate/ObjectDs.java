/*
 * A table or host named by owner and name, with the database id it lives in; the id may be null.
 */
package de.softquadrat.datasqill.entity.validate;

public class ObjectDs {

    private ObjectDsType objectDsType;
    private String objectOwner;
    private String objectName;
    private Long databaseId;

    public ObjectDsType getObjectDsType() {
        return objectDsType;
    }

    public String getObjectOwner() {
        return objectOwner;
    }

    public String getObjectName() {
        return objectName;
    }

    public Long getDatabaseId() {
        return databaseId;
    }
}
