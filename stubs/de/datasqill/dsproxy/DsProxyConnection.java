/*
 * Stand-in for the scheduler's database proxy server: opens the database directly over JDBC, with the url, user,
 * password and schema names that the properties file named by the system property dsproxy.config gives for its id.
 */
package de.datasqill.dsproxy;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DsProxyConnection {

    private final Long databaseId;
    private final Connection connection;
    private final Map<String, String> schemas = new HashMap<>();

    private DsProxyConnection(Long databaseId, Connection connection) {
        this.databaseId = databaseId;
        this.connection = connection;
    }

    /**
     * Opens the database; null where its url is "dummy".
     */
    public static DsProxyConnection createConnection(Long id) throws IOException, SQLException {
        Properties config = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(System.getProperty("dsproxy.config")))) {
            config.load(reader);
        }
        String url = config.getProperty(id + ".url");
        if (url == null) {
            throw new SQLException("Unknown database id " + id);
        }
        if (url.equals("dummy")) {
            return null;
        }
        DsProxyConnection dbCon = new DsProxyConnection(id, DriverManager.getConnection(url,
                config.getProperty(id + ".user"), config.getProperty(id + ".password")));
        String schemaPrefix = id + ".schema.";
        for (String key : config.stringPropertyNames()) {
            if (key.startsWith(schemaPrefix)) {
                dbCon.schemas.put(key.substring(schemaPrefix.length()), config.getProperty(key));
            }
        }
        return dbCon;
    }

    /**
     * Replaces each logical schema name followed by a dot with its physical name.
     */
    public String replaceSchema(String sql) {
        for (Map.Entry<String, String> schema : schemas.entrySet()) {
            sql = sql.replaceAll("\\b" + Pattern.quote(schema.getKey() + "."),
                    Matcher.quoteReplacement(schema.getValue() + "."));
        }
        return sql;
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    public Long getDatabaseID() {
        return databaseId;
    }

    public void close() throws SQLException {
        connection.close();
    }
}
