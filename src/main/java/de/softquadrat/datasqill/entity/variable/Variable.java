/*
 * A named value with a type label; the variable manager keys it by name and passes only the value
 * to templates.
 */
package de.softquadrat.datasqill.entity.variable;

public class Variable {

    private String variableName;
    private String variableType;
    private Object variableValue;

    public Variable() {
    }

    public Variable(String variableName, String variableType, Object variableValue) {
        this.variableName = variableName;
        this.variableType = variableType;
        this.variableValue = variableValue;
    }

    public String getVariableName() {
        return variableName;
    }

    public Object getVariableValue() {
        return variableValue;
    }
}
