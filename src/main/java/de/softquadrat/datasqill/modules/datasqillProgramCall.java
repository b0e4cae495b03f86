package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.entity.runshell.RunShellRequestPayload;
import de.softquadrat.datasqill.entity.runshell.RunShellResponsePayload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.FutureTask;

public final class datasqillProgramCall {

    /**
     * Runs the command with sh -c, feeds it the stdin text and collects stdout, stderr and the exit code.
     *
     * @param withStatistics whether the answer carries the call's run time in ms
     */
    public static RunShellResponsePayload callProcess(RunShellRequestPayload runCmd, boolean withStatistics) throws Exception {
        long start = System.currentTimeMillis();
        Process process = new ProcessBuilder("sh", "-c", runCmd.getCommand()).start();
        // stderr is read by its own thread, so that neither pipe blocks the command when full
        FutureTask<String> stderr = new FutureTask<>(() -> readText(process.getErrorStream()));
        new Thread(stderr).start();
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(runCmd.getStdin().getBytes());
        }
        String stdout = readText(process.getInputStream());
        long errorCode = process.waitFor();
        List<datasqillStatistic> statList = withStatistics
                ? List.of(new datasqillStatistic(0, "runtime ms", System.currentTimeMillis() - start)) : null;
        return new RunShellResponsePayload(errorCode, stdout, stderr.get(), statList);
    }

    private static String readText(InputStream stream) throws IOException {
        String text = new String(stream.readAllBytes());
        return text.isEmpty() ? null : text;
    }
}
