/*
 * One named statistic for a server id, with a numeric value and an optional text value; runTrigger
 * adds to the value in place.
 */
package de.softquadrat.datasqill.modules;

public class datasqillStatistic {

    /**
     * Zero in the run-time entry from callProcess, which belongs to no database.
     */
    private long serverId;
    private String name;
    private Long value;
    private String valueString;

    public datasqillStatistic(long serverId, String name, Long value) {
        this.serverId = serverId;
        this.name = name;
        this.value = value;
    }

    public long getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }

    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }
}
