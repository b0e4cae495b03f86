/*
 * The request read from JSON: its id, a command such as Validate or Run, the action, trigger
 * statements and initial variables. There are no setters, so Jackson fills the fields directly.
 */
package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.entity.trigger.TriggerStatement;
import de.softquadrat.datasqill.entity.validate.Action;
import de.softquadrat.datasqill.entity.variable.Variable;

import java.util.List;

public class datasqillTransformationRequest {

    private Long requestId;
    private String command;
    private Action action;
    /**
     * May be null; runTrigger then does nothing.
     */
    private List<TriggerStatement> triggerStatementList;
    private List<Variable> variables;

    public Long getRequestId() {
        return requestId;
    }

    public String getCommand() {
        return command;
    }

    public Action getAction() {
        return action;
    }

    public List<TriggerStatement> getTriggerStatementList() {
        return triggerStatementList;
    }

    public List<Variable> getVariables() {
        return variables;
    }
}
