import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DsModRunShellTest {

    private static final String H2_URL = "jdbc:h2:mem:dwh;DB_CLOSE_DELAY=-1";
    private static final String SOURCE = "'sources': [{'objectDsType': 'TABLE', 'objectName': 'items', 'databaseId': 1}]";

    @TempDir
    static Path dir;

    @BeforeAll
    static void createDatabase() throws Exception {
        try (Connection con = DriverManager.getConnection(H2_URL, "sa", "")) {
            con.createStatement().execute("create table items(id int, name varchar(9));"
                    + "insert into items values (1, 'apple'), (2, 'pear'); create table log(event varchar(30))");
        }
        Files.writeString(dir.resolve("dsproxy.properties"),
                "1.url=" + H2_URL + "\n1.user=sa\n1.password=\n1.schema.dwh=PUBLIC\n2.url=dummy\n");
        System.setProperty("dsproxy.config", dir.resolve("dsproxy.properties").toString());
    }

    /** Starts the module on a request file, written with ' for ", and reads the answer file back. */
    private static JsonNode run(String request) throws Exception {
        Files.writeString(dir.resolve("request.json"), ("{'requestId': 1234, " + request + "}").replace('\'', '"'));
        DsModRunShell.main(new String[] {dir.resolve("request.json").toString(), dir.resolve("answer.json").toString()});
        return new ObjectMapper().readTree(dir.resolve("answer.json").toFile());
    }

    private static JsonNode loop(String command, String query, String action, String attributes) throws Exception {
        return run("'command': '" + command + "', 'action': {'action': '" + action + "', 'attributes': {'Loop Query': '"
                + query + "'" + attributes + "}, " + SOURCE + "}");
    }

    private static long statistic(JsonNode answer, String name) {
        for (JsonNode statistic : answer.get("statistics")) {
            if (statistic.get("name").asText().equals(name)) {
                return statistic.get("value").asLong();
            }
        }
        return -1;
    }

    @Test
    void validateRendersActionWithVariablesAndMarksSourcesUnknown() throws Exception {
        JsonNode answer = run("'command': 'Validate', 'action': {'action': 'ls ${dir} [#if requestId == 1234]${requestId} ${command}[/#if]', "
                + SOURCE + "}, 'variables': [{'variableName': 'dir', 'variableType': 'String', 'variableValue': '/tmp'}]");
        assertEquals(0, answer.get("errorCode").asLong());
        assertEquals("ls /tmp 1234 Validate", answer.get("resultingStatement").asText());
        assertEquals("items", answer.at("/dependencyList/0/objectName").asText());
        assertEquals("UNKNOWN", answer.at("/dependencyList/0/status").asText());
    }

    @Test
    void templateVariableReplacesBaseTemplateAndTemplateErrorsGive102() throws Exception {
        assertEquals("<echo ${x}>", run("'command': 'Validate', 'action': {'action': 'echo ${x}'}, 'variables': "
                + "[{'variableName': 'Template', 'variableValue': '<${action}>'}]").get("resultingStatement").asText());
        JsonNode answer = run("'command': 'Validate', 'action': {'action': 'echo ${x}'}");
        assertEquals(-102, answer.get("errorCode").asLong());
        assertTrue(answer.get("errorMessage").asText().startsWith("Freemarker error. Message="));
    }

    @Test
    void runPrintsStdoutAndCountsIterations() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        JsonNode answer;
        try {
            answer = run("'command': 'Run', 'action': {'action': 'echo run ${iteration}', 'attributes': {'Save Stdout': 'Y'}}");
        } finally {
            System.setOut(stdout);
        }
        assertEquals(0, answer.get("errorCode").asLong());
        assertEquals("run 1\n", printed.toString());
        assertEquals(1, statistic(answer, "iterations"));
        assertTrue(statistic(answer, "runtime ms") >= 0);
    }

    @Test
    void failingCommandGivesExitCodeAndStderr() throws Exception {
        JsonNode answer = run("'command': 'Run', 'action': {'action': 'echo bad >&2; exit 3'}");
        assertEquals(3, answer.get("errorCode").asLong());
        assertEquals("Unix Error: Code=3. Message=bad\n", answer.get("errorMessage").asText());
        // ssh itself, not the local shell, fails on a host that cannot be reached, whatever the quotes
        answer = run("'command': 'Run', 'action': {'action': 'echo \\\"it\\u0027s $HOME\\\"', 'targets': "
                + "[{'objectDsType': 'HOST', 'objectOwner': 'nohost.invalid', 'objectName': 'u'}]}");
        assertEquals(255, answer.get("errorCode").asLong());
    }

    @Test
    void requestChecks() throws Exception {
        assertEquals(-101, run("'command': 'Run'").get("errorCode").asLong());
        assertEquals("No source database object found", run("'command': 'Run', 'action': {'action': 'true', "
                + "'attributes': {'Loop Query': 'select 1'}}").get("errorMessage").asText());
        assertEquals("Sources in different databases are not supported", run("'command': 'Run', 'action': {'action': 'true', "
                + "'attributes': {'Loop Query': 'select 1'}, 'sources': [{'databaseId': 1}, {'databaseId': 2}]}")
                .get("errorMessage").asText());
        assertEquals(-118, run("'command': 'Run', 'action': {}").get("errorCode").asLong());
    }

    @Test
    void loopValidatePreviewsFirstRowAndListsTables() throws Exception {
        JsonNode answer = loop("Validate", "select id, name from dwh.items order by id", "echo ${id} ${name}", "");
        assertEquals(0, answer.get("errorCode").asLong());
        assertTrue(answer.get("resultingStatement").asText().endsWith("PUBLIC.items order by id\n\n"
                + "____________ Shell Script _______________________________\necho 1 apple"));
        assertEquals("ITEMS", answer.at("/dependencyList/0/objectName").asText());
        assertEquals(1, answer.get("dependencyList").size());
    }

    @Test
    void loopValidateWithoutRowsOrWithInvalidSql() throws Exception {
        JsonNode answer = loop("Validate", "select id from dwh.items where id > 5", "echo [${id}]", ", 'Error if Loop Query empty': 'Y'");
        assertEquals(-119, answer.get("errorCode").asLong());
        assertTrue(answer.get("resultingStatement").asText().endsWith("Column variables are shown empty. */\necho []"));
        answer = loop("Validate", "select nothing from dwh.items", "true", "");
        assertEquals(-104, answer.get("errorCode").asLong());
        assertTrue(answer.get("errorMessage").asText().contains("NOTHING"));
    }

    @Test
    void dummySourceDatabaseIsNotValidated() throws Exception {
        JsonNode answer = run("'command': 'Validate', 'action': {'action': 'true', 'attributes': {'Loop Query': 'select 1'}, "
                + SOURCE.replace("1}", "2}") + "}");
        assertEquals("/* WARNING: The query is not validated, because the connection is set to dummy!*/",
                answer.get("resultingStatement").asText());
        assertEquals(2, answer.at("/dependencyList/0/databaseId").asLong());
        assertEquals("UNKNOWN", answer.at("/dependencyList/0/status").asText());
    }

    @Test
    void loopRunRunsOncePerRowWithTriggers() throws Exception {
        StringBuilder triggers = new StringBuilder();
        for (String event : new String[] {"After Database Open", "Before Loop", "Before Iteration", "After Iteration", "After Loop"}) {
            triggers.append(", {'event': '").append(event).append("', 'databaseId': 1, 'sql': 'insert into log values ")
                    .append("(\\u0027").append(event).append(" ${iteration!0}\\u0027)'}");
        }
        JsonNode answer = run("'command': 'Run', 'triggerStatementList': [" + triggers.substring(1) + "], 'action': "
                + "{'action': 'echo ${iteration}:${name} >> " + dir.resolve("out") + "', 'attributes': "
                + "{'Loop Query': 'select id, name from dwh.items order by id'}, " + SOURCE + "}");
        assertEquals(0, answer.get("errorCode").asLong());
        assertEquals("1:apple\n2:pear\n", Files.readString(dir.resolve("out")));
        try (Connection con = DriverManager.getConnection(H2_URL, "sa", "");
                ResultSet rs = con.createStatement().executeQuery("select listagg(event, ';') within group (order by _rowid_) from log")) {
            rs.next();
            assertEquals("After Database Open 0;Before Loop 0;Before Iteration 1;After Iteration 1;"
                    + "Before Iteration 2;After Iteration 2;After Loop 2", rs.getString(1));
        }
        assertEquals(2, statistic(answer, "Before Iteration rows"));
        assertEquals(2, statistic(answer, "iterations"));
    }

    @Test
    void loopRunStopsAtFirstFailureAndChecksEmptyLoop() throws Exception {
        JsonNode answer = loop("Run", "select id from dwh.items order by id", "exit ${id}", "");
        assertEquals(1, answer.get("errorCode").asLong());
        assertEquals(1, statistic(answer, "iterations"));
        assertEquals(-119, loop("Run", "select id from dwh.items where id > 5", "true", ", 'Error if Loop Query empty': 'Y'")
                .get("errorCode").asLong());
    }
}
