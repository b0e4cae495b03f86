/*
 * Static helpers that add common template variables and run trigger SQL on a connection.
 * runTrigger renders each matching statement through the variable manager, so variables that
 * setCommonVariables or result rows added are visible to triggers. It accumulates changed-row
 * counts into a shared statistics list, keyed by database id and event name.
 */
package de.softquadrat.datasqill.modulelibrary;

import de.datasqill.dsproxy.DsProxyConnection;
import de.softquadrat.datasqill.entity.trigger.TriggerStatement;
import de.softquadrat.datasqill.entity.variable.Variable;
import de.softquadrat.datasqill.modules.datasqillStatistic;
import de.softquadrat.datasqill.modules.datasqillTransformationRequest;
import de.softquadrat.datasqill.variables.FmVariableManager;

import java.sql.PreparedStatement;
import java.util.List;
import java.util.Objects;

public final class DatabaseRuntimeInterface {

    /**
     * Adds the request id, the command and the source connection's database id as variables.
     */
    public static void setCommonVariables(datasqillTransformationRequest request, FmVariableManager variableManager,
            DsProxyConnection sourceCon, DsProxyConnection targetCon) {
        variableManager.addVariable(new Variable("requestId", "Long", request.getRequestId()));
        variableManager.addVariable(new Variable("command", "String", request.getCommand()));
        if (sourceCon != null) {
            // Skipped when there is no source connection, so templates cannot rely on
            // sourceDatabaseId then.
            variableManager.addVariable(new Variable("sourceDatabaseId", "Long", sourceCon.getDatabaseID()));
        }
    }

    /**
     * Runs the trigger statements of the event and database in order, each rendered as template first, and adds
     * the rows they changed to the statistics of the event.
     */
    public static void runTrigger(DsProxyConnection dbCon, String event, Long databaseId,
            List<TriggerStatement> triggerStatements, FmVariableManager variableManager,
            List<datasqillStatistic> statList) throws Exception {
        if (triggerStatements == null) {
            return;
        }
        for (TriggerStatement trigger : triggerStatements) {
            // Objects.equals lets a null database id match a trigger whose id is also null. Event
            // names must match exactly, including case.
            if (event.equals(trigger.event()) && Objects.equals(databaseId, trigger.databaseId())) {
                try (PreparedStatement statement = dbCon.prepareStatement(variableManager.processTemplate(trigger.sql()))) {
                    long rows = statement.executeUpdate();
                    String name = event + " rows";
                    // Rows add up per event and database. Two Before Iteration runs changing one
                    // row each give a single "Before Iteration rows" entry of 2.
                    statList.stream().filter(stat -> stat.getServerId() == databaseId && name.equals(stat.getName()))
                            .findFirst().ifPresentOrElse(stat -> stat.setValue(stat.getValue() + rows),
                                    () -> statList.add(new datasqillStatistic(databaseId, name, rows)));
                }
            }
        }
    }
}
