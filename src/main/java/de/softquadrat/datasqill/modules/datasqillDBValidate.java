package de.softquadrat.datasqill.modules;

import de.datasqill.dsproxy.DsProxyConnection;
import de.softquadrat.datasqill.entity.validate.ObjectDs;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

public final class datasqillDBValidate {

    /**
     * Validates the statement by preparing it and reading its metadata on the database.
     *
     * @return true where it is valid; else the answer carries the database's message
     */
    public static boolean validateSQLStatement(DsProxyConnection dbCon, datasqillTransformationAnswer response, String sql) {
        try (PreparedStatement statement = dbCon.prepareStatement(sql)) {
            statement.getMetaData();
            response.setResultingStatement(sql);
            return true;
        } catch (SQLException e) {
            response.setErrorCode(-104L);
            response.setErrorMessage(e.getMessage());
            return false;
        }
    }

    /**
     * Adds the tables that the statement's result columns come from as dependencies.
     */
    public static void updateStatementDependency(DsProxyConnection dbCon, datasqillTransformationAnswer response,
            String sql) throws SQLException {
        try (PreparedStatement statement = dbCon.prepareStatement(sql)) {
            ResultSetMetaData meta = statement.getMetaData();
            for (int col = 1; col <= meta.getColumnCount(); col++) {
                String table = meta.getTableName(col);
                if (table != null && !table.isEmpty()) {
                    addDependency(response, new datasqillPhysActionDep(dbCon.getDatabaseID(), meta.getSchemaName(col),
                            table, "VALID", "TABLE"));
                }
            }
        }
    }

    /**
     * Adds each source of the action as dependency with the status UNKNOWN.
     */
    public static void markSourcesAsValidateUnknown(datasqillTransformationRequest request,
            datasqillTransformationAnswer response) {
        for (ObjectDs source : request.getAction().getSources()) {
            addDependency(response, new datasqillPhysActionDep(source.getDatabaseId(), source.getObjectOwner(),
                    source.getObjectName(), "UNKNOWN", String.valueOf(source.getObjectDsType())));
        }
    }

    private static void addDependency(datasqillTransformationAnswer response, datasqillPhysActionDep dependency) {
        if (response.getDependencyList() == null) {
            response.setDependencyList(new ArrayList<>());
        }
        if (!response.getDependencyList().contains(dependency)) {
            response.getDependencyList().add(dependency);
        }
    }
}
