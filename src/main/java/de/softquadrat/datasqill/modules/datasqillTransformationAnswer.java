/*
 * The answer a program returns for a request, which datasqillProgramStart writes as JSON by field
 * access. Validation code sets either the resulting statement or an error code and message. It
 * also appends dependencies to a list that starts out null and is created on the first add.
 */
package de.softquadrat.datasqill.modules;

import java.util.List;

public class datasqillTransformationAnswer {

    private Long requestId;
    /**
     * Zero means success. validateSQLStatement sets -104 when the database rejects the statement,
     * and a failed shell run reports its exit code here.
     */
    private Long errorCode;
    private String programName;
    private String errorMessage;
    private Long rowCount;
    private String resultingStatement;
    private Long targetObjectId;
    /**
     * May stay null when no dependency is added. addDependency skips an entry equal to one already
     * present, and record equality compares every field.
     */
    private List<datasqillPhysActionDep> dependencyList;
    private List<datasqillStatistic> statistics;

    public datasqillTransformationAnswer(Long requestId, Long errorCode, String programName, String errorMessage,
            Long rowCount, String resultingStatement, Long targetObjectId,
            List<datasqillPhysActionDep> dependencyList, List<datasqillStatistic> statistics) {
        this.requestId = requestId;
        this.errorCode = errorCode;
        this.programName = programName;
        this.errorMessage = errorMessage;
        this.rowCount = rowCount;
        this.resultingStatement = resultingStatement;
        this.targetObjectId = targetObjectId;
        this.dependencyList = dependencyList;
        this.statistics = statistics;
    }

    public Long getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Long errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getResultingStatement() {
        return resultingStatement;
    }

    public void setResultingStatement(String resultingStatement) {
        this.resultingStatement = resultingStatement;
    }

    public List<datasqillPhysActionDep> getDependencyList() {
        return dependencyList;
    }

    public void setDependencyList(List<datasqillPhysActionDep> dependencyList) {
        this.dependencyList = dependencyList;
    }

    public void setStatistics(List<datasqillStatistic> statistics) {
        this.statistics = statistics;
    }
}
