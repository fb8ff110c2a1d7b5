/*
 * Decides which change kind a message carries by testing configured conditions against its parsed
 * value. The constructor turns the insert, update and delete settings into an ordered list of
 * condition groups, and keeps at most one operation aside as the fallback. resolve walks that list
 * and returns the first operation whose group matches. If none matches it returns the fallback, or
 * throws when there is none.
 */
package com.mileren.di.processor.models.cdc;

import com.mileren.di.mdm.models.global.CdcExtractionConfig;
import com.mileren.di.mdm.models.global.CdcOperation;
import com.mileren.di.mdm.models.global.Condition;
import com.mileren.di.processor.models.data.ConditionMatcher;
import com.mileren.di.processor.models.data.MessageContainer;
import com.mileren.di.processor.models.exception.DiProcessorJobConfigException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CdcOperationResolver implements Serializable {
    private final static Logger log = LogManager.getLogger(CdcOperationResolver.class);

    private final List<Tuple2<List<Condition>, CdcOperationEnum>> evaluationSteps = new ArrayList<>();
    private final ConditionMatcher conditionMatcher;
    /**
     * When false, resolve skips every condition and reports INSERT.
     */
    private boolean cdcEnabled = true;
    /**
     * Operation returned when no step matches; while null, an unmatched message raises
     * CdcException.
     */
    private CdcOperationEnum defaultCdcOperation = null;

    public CdcOperationResolver(CdcExtractionConfig cdcExtractionConfig) {
        this.conditionMatcher = new ConditionMatcher();

        if (cdcExtractionConfig == null) {
            String message = "Missing extraction config";
            log.error(message);
            throw new DiProcessorJobConfigException(message);
        }

        // The order of these calls is the order in which steps are tested, so a message matching
        // both insert and update conditions resolves to INSERT unless INSERT is the default.
        addEvaluationStep(CdcOperationEnum.INSERT, cdcExtractionConfig.getCdcOperations().getInsert());
        addEvaluationStep(CdcOperationEnum.UPDATE, cdcExtractionConfig.getCdcOperations().getUpdate());
        addEvaluationStep(CdcOperationEnum.DELETE, cdcExtractionConfig.getCdcOperations().getDelete());

        log.info("CDC operation resolver successfully configured");
    }

    /**
     * A null operation config adds nothing. The first operation flagged default becomes the
     * fallback and gets no step, so its conditions are never tested. A later operation also
     * flagged default is logged and kept as an ordinary step.
     */
    private void addEvaluationStep(CdcOperationEnum operation, CdcOperation operationConfig) {
        if (operationConfig == null) {
            return;
        }
        if (operationConfig.isDefaultOperation()) {
            if (defaultCdcOperation != null) {
                log.warn("operation {} is configured default, but it will not be the default. only one CDC operation can be default, which is {}", operation, defaultCdcOperation);
                Tuple2<List<Condition>, CdcOperationEnum> evaluationStep = new Tuple2<>(operationConfig.getConditions(), operation);
                evaluationSteps.add(evaluationStep);
            } else {
                log.info("operationConfig {} is configured default operation", operation);
                defaultCdcOperation = operation;
            }
        } else {
            Tuple2<List<Condition>, CdcOperationEnum> evaluationStep = new Tuple2<>(operationConfig.getConditions(), operation);
            evaluationSteps.add(evaluationStep);
        }
    }

    public CdcOperationEnum resolve(MessageContainer messageContainer) {
        if (!cdcEnabled) {
            return CdcOperationEnum.INSERT;
        }
        // First matching step wins; later steps are not evaluated.
        for (Tuple2<List<Condition>, CdcOperationEnum> evalStep : evaluationSteps) {
            if (conditionMatcher.anyConditionMatch(messageContainer, evalStep.f0)) {
                return evalStep.f1;
            }
        }
        if (defaultCdcOperation != null) {
            return defaultCdcOperation;
        }
        // Reached only when no step matched and no default operation was configured.
        throw new CdcException("No match to any of CDC operations");
    }

}
