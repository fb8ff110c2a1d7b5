/*
 * Immutable, serializable outcome of one task run: success and failure counts, elapsed time,
 * success counts per operation, the failed OpDocs and an optional error message.
 */
package com.mileren.di.processor.models.task;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
public class TaskResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int success;
    private final int failed;
    private final long executionTime;
    private final Map<OperationsCountKey, Integer> successOperationsCount;
    private final List<FailedOpDoc> failedOpDocList;
    private final String errorMessage;

    public TaskResult(int success, int failed, long executionTime, Map<OperationsCountKey, Integer> successOperationsCount, List<FailedOpDoc> failedOpDocList) {
        // A null errorMessage marks a run that ended without a stop or an unexpected error.
        this(success, failed, executionTime, successOperationsCount, failedOpDocList, null);
    }

    public boolean isFailedTask() {
        // Only counted failures set this, so a run stopped before any skip or failAllMetrics has
        // failed 0 and reports false.
        return failed > 0;
    }

    public Map<OperationsCountKey, Integer> getFailedOperationsCount() {
        // Rebuilt from failedOpDocList on each call. Two failed UPDATEs of type A and one DELETE
        // of B give {(UPDATE, A)=2, (DELETE, B)=1}.
        return failedOpDocList.stream().collect(Collectors.groupingBy(
                doc -> new OperationsCountKey(
                        doc.getOpDoc().getOperation(), doc.getOpDoc().getSpaceDocument().getTypeName()), Collectors.summingInt(e -> 1)));
    }

}
