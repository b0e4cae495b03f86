/*
 * The kinds of object an action refers to: host or table.
 */
package de.softquadrat.datasqill.entity.validate;

public enum ObjectDsType {
    HOST, TABLE
}
