/*
 * Carries a shell command and the text written to its standard input; callProcess runs the command
 * with sh -c.
 */
package de.softquadrat.datasqill.entity.runshell;

public class RunShellRequestPayload {

    private String command;
    private String stdin;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getStdin() {
        return stdin;
    }

    public void setStdin(String stdin) {
        this.stdin = stdin;
    }
}
