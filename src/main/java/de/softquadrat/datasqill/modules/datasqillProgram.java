/*
 * Contract for a module program: execute turns a request into an answer, and by default its
 * variables come from the request.
 */
package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.entity.variable.Variable;

import java.util.List;

public interface datasqillProgram {

    datasqillTransformationAnswer execute(datasqillTransformationRequest request) throws Exception;

    /**
     * The request's own variables
     */
    default List<Variable> getVariableManager(datasqillTransformationRequest request) {
        return request.getVariables();
    }
}
