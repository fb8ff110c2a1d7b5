/*
 * Immutable outcome of one MVCC one-phase task run: how many operations succeeded and failed,
 * success counts per operation and type, and the failed documents themselves. An exception from
 * the run can be attached through the base result's setter, and per-key failure counts are derived
 * on demand from the failed-document list rather than stored.
 */
package com.mileren.di.processor.models.task.mvcc;

import com.mileren.di.processor.models.task.FailedOpDoc;
import com.mileren.di.processor.models.task.OperationsCountKey;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openspaces.core.executor.mvcc.protocol.AbstractMVCCProtocolTaskResult;

@Value
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class MvccOnePhaseResult extends AbstractMVCCProtocolTaskResult {
    private static final long serialVersionUID = 1L;

    private final int success;
    private final int failed;
    private final Map<OperationsCountKey, Integer> successOperationsCount;
    private final List<FailedOpDoc> failedOpDocList;

    /**
     * Runs the all-fields constructor first, then records the exception on the base result.
     */
    public MvccOnePhaseResult(int success, int failed, Map<OperationsCountKey, Integer> successOperationsCount, List<FailedOpDoc> failedOperationsList, Throwable e) {
        this(success, failed, successOperationsCount, failedOperationsList);
        setException(e);
    }

    public boolean isFailedTask() {
        return failed > 0;
    }

    /**
     * Groups failed documents by operation and document type name, counting each document once;
     * two failed UPDATEs of type T and one failed DELETE of T give {(UPDATE, T)=2, (DELETE, T)=1}.
     */
    public Map<OperationsCountKey, Integer> getFailedOperationsCount() {
        return failedOpDocList
                .stream()
                .collect(Collectors.groupingBy(doc -> new OperationsCountKey(doc.getOpDoc().getOperation(), doc.getOpDoc().getSpaceDocument().getTypeName()),
                        Collectors.summingInt(e -> 1)));
    }

}
