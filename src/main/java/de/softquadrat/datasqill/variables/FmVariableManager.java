/*
 * Collects variables by name from the request, from code and from result-set rows, and renders
 * FreeMarker templates with their current values. A later variable with the same name replaces the
 * earlier one, so row columns override request variables. All instances share one static
 * configuration.
 */
package de.softquadrat.datasqill.variables;

import de.softquadrat.datasqill.entity.variable.Variable;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the variables by name and renders templates with them
 */
public class FmVariableManager {

    private static final Configuration CONFIGURATION = new Configuration(Configuration.VERSION_2_3_34);

    static {
        // The syntax is detected from the first tag, so both <#if> and [#if] forms work.
        CONFIGURATION.setTagSyntax(Configuration.AUTO_DETECT_TAG_SYNTAX);
        // The "computer" format prints numbers without grouping, so 1234 renders as 1234 rather
        // than 1,234.
        CONFIGURATION.setNumberFormat("computer");
        CONFIGURATION.setLogTemplateExceptions(false);
        // Template errors are thrown to the caller rather than written into the output.
        CONFIGURATION.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        CONFIGURATION.setClassForTemplateLoading(FmVariableManager.class, "/");
    }

    private final Map<String, Variable> variables = new HashMap<>();

    public FmVariableManager(List<Variable> requestVariables) {
        if (requestVariables != null) {
            requestVariables.forEach(this::addVariable);
        }
    }

    public void addVariable(Variable variable) {
        variables.put(variable.getVariableName(), variable);
    }

    public Variable findVariable(String name) {
        return variables.get(name);
    }

    /**
     * Adds the columns of the current row under their lower-case labels.
     */
    public void addVariables(ResultSet resultSet) throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        for (int col = 1; col <= meta.getColumnCount(); col++) {
            // Labels are lower-cased, so a column labelled ID becomes the variable id.
            addVariable(new Variable(meta.getColumnLabel(col).toLowerCase(), meta.getColumnTypeName(col),
                    resultSet.getObject(col)));
        }
    }

    public String processTemplate(String template) throws IOException, TemplateException {
        Map<String, Object> model = new HashMap<>();
        // Only values enter the model. FreeMarker treats a null value as missing, so ${x} then
        // fails unless it has a default, as in ${x!0}.
        variables.forEach((name, variable) -> model.put(name, variable.getVariableValue()));
        StringWriter output = new StringWriter();
        new Template("template", template, CONFIGURATION).process(model, output);
        return output.toString();
    }
}
