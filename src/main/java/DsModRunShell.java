/*
 * Runs a shell command built from a FreeMarker template as a datasqill program step, either once
 * or once per row of a database loop query, and in validate mode only renders a preview of what
 * would run. execute reads the action's attributes, opens a source database connection only when a
 * loop query is set, and hands over to runInLoop. runInLoop either builds the validate preview or
 * walks the loop rows, calling runOne, which renders the template and passes it to runOSCommand to
 * run locally or over ssh. The request, the response being built, the iteration counter and the
 * merged statistics list are instance fields shared by all these methods; execute must store the
 * request and create the response before any of the others run.
 */
import de.datasqill.dsproxy.DsProxyConnection;
import de.softquadrat.datasqill.entity.runshell.RunShellRequestPayload;
import de.softquadrat.datasqill.entity.runshell.RunShellResponsePayload;
import de.softquadrat.datasqill.entity.trigger.TriggerStatement;
import de.softquadrat.datasqill.entity.validate.Action;
import de.softquadrat.datasqill.entity.validate.ObjectDs;
import de.softquadrat.datasqill.entity.validate.ObjectDsType;
import de.softquadrat.datasqill.entity.variable.Variable;
import de.softquadrat.datasqill.modulelibrary.DatabaseRuntimeInterface;
import de.softquadrat.datasqill.modules.datasqillDBValidate;
import de.softquadrat.datasqill.modules.datasqillPhysActionDep;
import de.softquadrat.datasqill.modules.datasqillProgram;
import de.softquadrat.datasqill.modules.datasqillProgramCall;
import de.softquadrat.datasqill.modules.datasqillProgramStart;
import de.softquadrat.datasqill.modules.datasqillStatistic;
import de.softquadrat.datasqill.modules.datasqillTransformationAnswer;
import de.softquadrat.datasqill.modules.datasqillTransformationRequest;
import de.softquadrat.datasqill.variables.FmVariableManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instances are started through main, which hands a new object to datasqillProgramStart.init;
 * execute then receives each request.
 */
public class DsModRunShell implements datasqillProgram {

    private static final Logger LOGGER = Logger.getLogger("de.softquadrat.datasqill.modules");

    /**
     * Counts processed loop rows, or is set to 1 for a run without a loop query; execute reports
     * it as the "iterations" statistic only when it is non-zero, and execute does not reset it.
     */
    private long iterations = 0L;

    /**
     * Collects statistics returned by called processes (merged by addToStatList) and those written
     * by trigger runs, then becomes the response's statistics.
     */
    private List<datasqillStatistic> statList = new ArrayList<datasqillStatistic>();
    private datasqillTransformationAnswer response;
    /**
     * Kept so runOSCommand can read the action's targets without the request being passed down the
     * call chain.
     */
    private datasqillTransformationRequest request;

    /**
     * Turns a template exception into a response message by normalising CR and CRLF line endings
     * to LF and trimming; a null or blank message gets a fixed hint about an undefined variable
     * instead.
     */
    private String buildFreemarkerErrorMessage(Exception e) {
        String exceptionMessage = e.getMessage();

        if (exceptionMessage != null && !exceptionMessage.isBlank()) {
            exceptionMessage = exceptionMessage.replace("\r\n", "\n").replace('\r', '\n').trim();
            // Caps the message at 800 characters, so a 1000-character message keeps only its first
            // 800.
            if (exceptionMessage.length() > 800) {
                exceptionMessage = exceptionMessage.substring(0, 800);
            }
            return "Freemarker error. Message=" + exceptionMessage;
        }

        return "Freemarker error. Possibly freemarker variable not defined?";
    }

    /**
     * Adds only loop-query columns to the variable manager so the user can build the shell command from cursor data.
     * If no loop row exists, columns are still registered with empty values so validate can show a useful preview.
     */
    private boolean addLoopQueryColumnVariables(FmVariableManager variableManager, DsProxyConnection dbCon,
            String loopQuerySql) throws Exception {
        // Runs the already-rendered loop query once, for the validate preview only; only the first
        // row's values are used.
        try (PreparedStatement loopStatement = dbCon.prepareStatement(loopQuerySql);
                ResultSet loopResultSet = loopStatement.executeQuery()) {
            ResultSetMetaData meta = loopResultSet.getMetaData();
            // If a row exists, its columns become variables with real values and the caller gets
            // true, so no "no rows" warning is shown.
            if (loopResultSet.next()) {
                variableManager.addVariables(loopResultSet);
                return true;
            }
            // JDBC columns are numbered from 1; each label is lower-cased and registered as an
            // empty String so templates that reference row columns still render.
            for (int col = 1; col <= meta.getColumnCount(); col++) {
                String columnName = meta.getColumnLabel(col).toLowerCase();
                variableManager.addVariable(new Variable(columnName, "String", ""));
            }
            return false;
        }
    }

    /**
     * Collect statistics
     *
     * @param statistic the new statistic
     */
    private void addToStatList(datasqillStatistic statistic) {
        // Merges into an existing entry with the same server id and name. Two numeric entries are
        // summed (3 and 4 give 7), unless either value is null, in which case the old one stays.
        // An incoming number replaces a string, an incoming string replaces a number, and two
        // strings are joined ("ab" then "c" gives "abc").
        for (datasqillStatistic stat : statList) {
            if (stat.getServerId() == statistic.getServerId() && stat.getName().equals(statistic.getName())) {
                if (stat.getValueString() == null && statistic.getValueString() == null) {
                    Long value = stat.getValue();
                    if (value != null && statistic.getValue() != null)
                        stat.setValue(value + statistic.getValue());
                    return;
                } else {
                    if (statistic.getValueString() == null) {
                        stat.setValueString(null);
                        stat.setValue(statistic.getValue());
                    } else if (stat.getValueString() == null) {
                        stat.setValueString(statistic.getValueString());
                        stat.setValue(null);
                    } else {
                        stat.setValueString(stat.getValueString() + statistic.getValueString());
                    }
                    return;
                }
            }
        }

        // Only statistics without a matching entry are appended, so each server and name pair
        // appears once.
        statList.add(statistic);
    }

    /**
     * Run os command boolean.
     *
     * @param runCmd   the command string
     * @param saveStdout the flag whether we process standard output
     * @return the boolean According to success.
     */

    private boolean runOSCommand(RunShellRequestPayload runCmd, boolean saveStdout) {
        try {
            // Uses the first target of type HOST; its object name serves as the user and its owner
            // as the host name.
            List<ObjectDs> targets = request.getAction().getTargets();
            Optional<ObjectDs> hostTarget = targets.stream()
                    .filter(objectDs -> objectDs.getObjectDsType().equals(ObjectDsType.HOST)).findFirst();
            if (hostTarget.isPresent()) {
                ObjectDs objectDs = hostTarget.get();
                String userName = objectDs.getObjectName();
                String hostName = objectDs.getObjectOwner();
                // Without a non-blank host name the command runs unchanged on the local machine.
                if (hostName != null && !hostName.isBlank()) {
                    String command = runCmd.getCommand();
                    // Wraps the command in single quotes for ssh, turning each quote into '\'' so
                    // it survives the remote shell; for example, echo 'x' becomes ssh u@h '
                    // followed by a newline and echo '\''x'\'' and a closing quote.
                    runCmd.setCommand("ssh " + userName + "@" + hostName + " '\n" +
                            command.replace("'", "'\\''") + "'");
                }
            }

            // Call the fork command
            RunShellResponsePayload runAnswer = datasqillProgramCall.callProcess(runCmd, true);

            // The called program's stderr is always echoed to this process's stderr.
            if (runAnswer.getStderr() != null) {
                System.err.print(runAnswer.getStderr());
            }

            // Stdout is passed through only when "Save Stdout" is set or the command failed, so
            // failing output is never silently dropped.
            if (saveStdout || (runAnswer.getErrorCode() != 0))
                if (runAnswer.getStdout() != null) {
                    System.out.print(runAnswer.getStdout());
                }
            List<datasqillStatistic> sList = runAnswer.getStatList();
            if (sList != null)
                for (datasqillStatistic stat : sList) {
                    addToStatList(stat);
                }
            // The exit code is copied into the response on success as well, so a later zero result
            // overwrites nothing but a zero.
            response.setErrorCode(runAnswer.getErrorCode());
            if (runAnswer.getErrorCode() == 0) {
                return true;
            } else {
                String message = "no error message from called program";
                if (runAnswer.getStderr() != null)
                    message = runAnswer.getStderr().substring(0, Math.min(800, runAnswer.getStderr().length()));
                response.setErrorMessage("Unix Error: Code=" + runAnswer.getErrorCode() + ". Message=" + message);
                return false;
            }
        } catch (Exception ex) {
            // Any exception while building or calling the process is reported as code -117 and
            // makes the caller stop.
            response.setErrorCode(-117L);
            response.setErrorMessage("Error during calling shell. Message=" + ex.getMessage());
            LOGGER.log(Level.FINE, "Error during calling shell", ex);
            return false;
        }
    }

    /**
     * Run one shell command
     */
    private boolean runOne(String currentTemplate, boolean saveStdout, FmVariableManager variableManager) throws Exception {
        // The template sees every variable registered so far, including "action", "iteration" and
        // the current loop row's columns.
        String command = variableManager.processTemplate(currentTemplate);

        RunShellRequestPayload runCmd = new RunShellRequestPayload();
        // there must be always a command and a stdin
        runCmd.setStdin("");
        runCmd.setCommand(command);

        // Returns false on a non-zero exit code or exception, with the response already holding
        // the error.
        return runOSCommand(runCmd, saveStdout);
    }

    /**
     * Handles four cases: validate with or without a loop query, which sets isDone and only builds
     * a preview, and run with or without a loop query, which executes commands.
     */
    private void runInLoop(String baseTemplate, String currentTemplate, boolean saveStdout, boolean isRun, FmVariableManager variableManager,
                           DsProxyConnection dbCon,String loopQuery,String action,boolean errorIfLoopEmpty,List<TriggerStatement> trigStmt) throws Exception {

        LOGGER.fine("Entering");
        boolean isDone = false;
        // Process loop query
        if (loopQuery != null) {
            loopQuery = dbCon.replaceSchema(loopQuery);
            // The loop query is placed in "action" so the base template's interpret(action)
            // renders it; "action" is switched back to the shell command before the shell template
            // is rendered.
            variableManager.addVariable(new Variable("action", "String", loopQuery));
            String replacedLoopQuery = variableManager.processTemplate(baseTemplate);

            if (!isRun) {
                // validate statement
                if (datasqillDBValidate.validateSQLStatement(dbCon, response, replacedLoopQuery)) {
                    datasqillDBValidate.updateStatementDependency(dbCon, response, replacedLoopQuery);
                }
                // The statement produced by validation is preferred for display; the rendered
                // query is the fallback when validation left none.
                String validatedLoopQuery = response.getResultingStatement();
                if (validatedLoopQuery == null || validatedLoopQuery.isBlank()) {
                    validatedLoopQuery = replacedLoopQuery;
                }
                try {
                    // Skips the preview when validation already failed, so its error code and
                    // message stay in the response.
                    if (response.getErrorCode() == 0) {
                        // The column variables come from the rendered query, not the displayed
                        // validated one.
                        boolean hasLoopRows = addLoopQueryColumnVariables(variableManager, dbCon, replacedLoopQuery);
                        variableManager.addVariable(new Variable("action", "String", action));
                        String command = variableManager.processTemplate(currentTemplate);
                        String shellSection = command;
                        // An empty loop result only adds a warning to the preview unless "Error if
                        // Loop Query empty" is set, which also yields code -119.
                        if (!hasLoopRows) {
                            shellSection = "/* WARNING: Loop query returned no rows. Column variables are shown empty. */\n" +
                                    command;

                            if (errorIfLoopEmpty) {
                                response.setErrorCode(-119L);
                                response.setErrorMessage("The loop query returned no rows.");
                            }
                        }
                        response.setResultingStatement(
                                "____________ Loop Query _________________________________\n" +
                                validatedLoopQuery + "\n\n" +
                                "____________ Shell Script _______________________________\n" +
                                shellSection);
                    }
                } catch (Exception e) {
                    // A template failure sets -102 only when no earlier error is present, so a
                    // validation error is not overwritten.
                    if (response.getErrorCode() == 0) {
                        response.setErrorCode(-102L);
                        response.setErrorMessage(buildFreemarkerErrorMessage(e));
                    }
                    LOGGER.log(Level.FINE, "Freemarker processing failed in loop validation", e);
                }

                isDone = true;
            }
        } else {
            if (!isRun) {
                try {
                    // Prepare validate result
                    response.setResultingStatement(action);
                    // Prepare run
                    variableManager.addVariable(new Variable("action", "String", action));
                    String command = variableManager.processTemplate(currentTemplate);
                    // Prepare results
                    response.setResultingStatement(command);

                    // Without a loop query no database is consulted, so the sources are marked as
                    // having an unknown validation state.
                    datasqillDBValidate.markSourcesAsValidateUnknown(request, response);
                } catch (Exception e) {
                    response.setErrorCode(-102L);
                    response.setErrorMessage(buildFreemarkerErrorMessage(e));
                    LOGGER.log(Level.FINE, "Freemarker processing failed in validation", e);
                }
                isDone = true;
            }
        }

        // Reached only in run mode.
        if (!isDone) {
            variableManager.addVariable(new Variable("action", "String", action));
            if (loopQuery != null) {
                loopQuery = dbCon.replaceSchema(loopQuery);
                // In run mode the loop query text itself is rendered as a template, not through
                // the base template used for validation.
                loopQuery = variableManager.processTemplate(loopQuery);
                LOGGER.fine("Loop Query start");
                try (PreparedStatement loopStatement = dbCon.prepareStatement(loopQuery); ResultSet loopResultSet = loopStatement.executeQuery();) {
                    // Trigger order is Before Loop, then per row Before Iteration, the row's
                    // variables, the command and After Iteration, and finally After Loop.
                    DatabaseRuntimeInterface.runTrigger(dbCon, "Before Loop", dbCon.getDatabaseID(), trigStmt, variableManager, statList);
                    while (loopResultSet.next()) {
                        ++iterations;
                        // The 1-based row number is set before the Before Iteration trigger, so
                        // the first row has iteration 1.
                        variableManager.addVariable(new Variable("iteration", "Long", iterations));
                        DatabaseRuntimeInterface.runTrigger(dbCon, "Before Iteration", dbCon.getDatabaseID(), trigStmt, variableManager, statList);
                        variableManager.addVariables(loopResultSet);
                        // The first failing command ends the loop at once, skipping After
                        // Iteration and After Loop; the error is already in the response.
                        if (!runOne(currentTemplate, saveStdout, variableManager))
                            return;
                        DatabaseRuntimeInterface.runTrigger(dbCon, "After Iteration", dbCon.getDatabaseID(), trigStmt, variableManager, statList);
                    }
                    DatabaseRuntimeInterface.runTrigger(dbCon, "After Loop", dbCon.getDatabaseID(), trigStmt, variableManager, statList);
                    // With zero rows the loop body never ran, so iterations is still 0 here.
                    if (iterations == 0 && errorIfLoopEmpty) {
                        response.setErrorCode(-119L);
                        response.setErrorMessage("The loop query returned no rows.");
                    }
                }
                LOGGER.fine("Loop Query end");
            } else {
                // A single run counts as one iteration; runOne's result is ignored because the
                // response already carries its exit code.
                iterations = 1;
                variableManager.addVariable(new Variable("iteration", "Long", iterations));
                LOGGER.fine(currentTemplate);
                runOne(currentTemplate, saveStdout, variableManager);
            }
        }
        LOGGER.fine("Leaving");
    }

    @Override
    public datasqillTransformationAnswer execute(datasqillTransformationRequest newRequest) throws Exception {
        // Stored before anything else because runOSCommand reads the targets from this field.
        this.request = newRequest;

// Initialize the response ************************************************************************

        response = new datasqillTransformationAnswer(request.getRequestId(), 0L, "Module Run Shell", null, 0L, null, -1L, null, null);

// Check if we run or validate ********************************************************************

        LOGGER.fine("Entering with command " + newRequest.getCommand());
        List<TriggerStatement> trigStmt = request.getTriggerStatementList();
        Action dsAction = request.getAction();
        // Without action details nothing can run; -101 is returned before any connection is
        // opened.
        if (dsAction == null) {
            response.setErrorCode(-101L);
            response.setErrorMessage("Missing action details in request");
            return response;
        }
        String action = dsAction.getAction();
        // Only the exact command "Run" executes; any other command validates.
        boolean isRun = "Run".equals(request.getCommand());
        // Flags are on only for the character 'Y'; missing attributes default to 'N'.
        boolean saveStdout = dsAction.getAttributesChar("Save Stdout", 'N') == 'Y';
        boolean errorIfLoopEmpty = dsAction.getAttributesChar("Error if Loop Query empty", 'N') == 'Y';

        String loopQuery = dsAction.getAttributesString("Loop Query", null);
        // An empty loop query is treated as none, so no database connection is needed.
        if (loopQuery != null && loopQuery.isEmpty()) {
            loopQuery = null;
        }

// Get the source database for the requests ********************************************************

        Long sourceDatabaseId = null;

        if (loopQuery != null) {
            // A database is needed only for a loop query; an id of -1 is reported as sources in
            // different databases and null as no source found, both with -103.
            sourceDatabaseId = dsAction.getSourceServerId(1);
            if (sourceDatabaseId == null || sourceDatabaseId == -1) {   // has the database object an ID?
                response.setErrorCode(-103L);
                if (sourceDatabaseId == null)
                    response.setErrorMessage("No source database object found");
                else
                    response.setErrorMessage("Sources in different databases are not supported");
                return response;
            }
        }

// Prepare for the loop iterations **************************************************************

        if (action == null) {
            // A null action yields -118, yet execution still continues to the statistics step
            // below.
            response.setErrorCode(-118L);
            response.setErrorMessage("Empty command");
        } else {

            FmVariableManager variableManager = new FmVariableManager(getVariableManager(newRequest));
            // The default template includes dsmod_runshell.ftl and interprets the action; a
            // "Template" variable replaces it only for the shell command, while the loop query
            // preview always uses this base template.
            String baseTemplate = "[#include \"dsmod_runshell.ftl\"]\n${interpret(action)}";

            Variable baseTemplateVar = variableManager.findVariable("Template");
            String currentTemplate;
            if (baseTemplateVar == null) {
                currentTemplate = baseTemplate;
            } else {
                currentTemplate = baseTemplateVar.getVariableValue().toString();
            }

            DsProxyConnection dbCon = null;

            try {

                // Set connect variables

                if (loopQuery != null) {
                    LOGGER.log(Level.FINE, "Before Open DB");
                    // A connection is opened only when a loop query has to be run.
                    dbCon = DsProxyConnection.createConnection(sourceDatabaseId);
                    DatabaseRuntimeInterface.setCommonVariables(newRequest, variableManager, dbCon, null);
                    if (dbCon != null) {
                        // The After Database Open trigger runs only when a connection was actually
                        // returned.
                        DatabaseRuntimeInterface.runTrigger(dbCon, "After Database Open", dbCon.getDatabaseID(), trigStmt, variableManager, statList);
                    }
                    LOGGER.log(Level.FINE, "After Open DB");
                } else {
                    DatabaseRuntimeInterface.setCommonVariables(newRequest, variableManager, null, null);
                }
                // With a loop query but no connection, validate records an UNKNOWN dependency on
                // the source database and a warning preview, while run executes nothing.
                if (loopQuery != null && dbCon == null) {
                    // If we have no DB, we have a dependency Unknown
                    if (!isRun) {
                        if (loopQuery != null) {
                            List<datasqillPhysActionDep> depList = response.getDependencyList();

                            // A new list is created when the response has none yet, and is stored
                            // back below.
                            if (depList == null)
                                depList = new ArrayList<datasqillPhysActionDep>();

                            depList.add(new datasqillPhysActionDep(sourceDatabaseId, null, null, "UNKNOWN", null));
                            response.setResultingStatement("/* WARNING: The query is not validated, because the connection is set to dummy!*/");
                            response.setDependencyList(depList);
                        }
                    }
                } else {

                    runInLoop(baseTemplate, currentTemplate, saveStdout, isRun, variableManager, dbCon, loopQuery,action,errorIfLoopEmpty,trigStmt);
                }
            } finally {
                if (dbCon != null) {
                    try {
                        // Closing happens in finally so the connection is released on both success
                        // and error; a close failure is logged and not rethrown.
                        dbCon.close();
                    } catch (Exception e1) {
                        LOGGER.log(Level.SEVERE, e1.getMessage(),e1);
                    }
                }
            }
        }
// Prepare to leave ********************************************************************************

        long hostId = dsAction.getExecutingHostId();
        // The iterations statistic uses the executing host's id and is appended directly, not
        // merged by addToStatList.
        if (iterations != 0) {
            statList.add(new datasqillStatistic(hostId, "iterations", iterations));
        }
        // Statistics are attached only when at least one entry was gathered.
        if (!statList.isEmpty())
            response.setStatistics(statList);

// Leave method *********************************************************************************

        return response;
    }

    /**
     * Hands a new instance to datasqillProgramStart.init along with the command-line arguments.
     */
    public static void main(String[] args) {
        datasqillProgramStart.init(args, new DsModRunShell());
    }

}
