/*
 * Holds the outcome of one shell call: the exit code, the captured stdout and stderr text, and an
 * optional list of statistics.
 */
package de.softquadrat.datasqill.entity.runshell;

import de.softquadrat.datasqill.modules.datasqillStatistic;

import java.util.List;

public class RunShellResponsePayload {

    private final long errorCode;
    /**
     * Null rather than empty where the command printed nothing, because readText turns empty
     * output into null.
     */
    private final String stdout;
    private final String stderr;
    /**
     * Null unless callProcess was asked for statistics.
     */
    private final List<datasqillStatistic> statList;

    public RunShellResponsePayload(long errorCode, String stdout, String stderr, List<datasqillStatistic> statList) {
        this.errorCode = errorCode;
        this.stdout = stdout;
        this.stderr = stderr;
        this.statList = statList;
    }

    public long getErrorCode() {
        return errorCode;
    }

    public String getStdout() {
        return stdout;
    }

    public String getStderr() {
        return stderr;
    }

    public List<datasqillStatistic> getStatList() {
        return statList;
    }
}
