/*
 * Flattens each before/after pair of operation documents into single documents. When both sides
 * exist and the routing key or any id property differs, it emits the before document and then the
 * after document re-marked as INSERT. When both exist with no such difference, it emits only the
 * after document. A pair with one side emits that side, and a pair with neither emits nothing.
 */
package com.mileren.di.processor.models.mapper;

import com.mileren.di.processor.models.cdc.CdcOperationEnum;
import com.mileren.di.processor.models.task.OpDoc;
import com.mileren.di.processor.models.task.OpDocTuple;

import java.util.List;

import org.apache.flink.api.common.functions.FlatMapFunction;
import org.apache.flink.util.Collector;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OpDocTupleFlatMapper implements FlatMapFunction<OpDocTuple, OpDoc> {
  private static final Logger log = LogManager.getLogger(OpDocTupleFlatMapper.class);

  @Override
  public void flatMap(final OpDocTuple opDocTuple, Collector<OpDoc> out) {
    if (opDocTuple.getAfter() != null && opDocTuple.getBefore() != null) {
      // a changed routing key or id is emitted as the old document followed by an insert of the new one
      if (routingKeyDiff(opDocTuple.getBefore(), opDocTuple.getAfter())
              || idPropertiesDiff(opDocTuple.getBefore(), opDocTuple.getAfter())) {
        out.collect(opDocTuple.getBefore());
        OpDoc after = opDocTuple.getAfter();
        // This changes the after document itself before it is emitted.
        after.setOperation(CdcOperationEnum.INSERT);
        out.collect(after);
      } else {
        out.collect(opDocTuple.getAfter());
      }
    } else {
      if (opDocTuple.getAfter() != null) {
        out.collect(opDocTuple.getAfter());
      }
      if (opDocTuple.getBefore() != null) {
        out.collect(opDocTuple.getBefore());
      }
    }
  }

  /**
   * Id property names are taken from the before document, and each value is compared with equals.
   */
  private boolean idPropertiesDiff(OpDoc before, OpDoc after) {
    List<String> idPropNames = before.getIdPropNames();
    return idPropNames.stream().anyMatch(idPropName -> isDifferent(idPropName, before, after));
  }

  /**
   * The routing property name is taken from the before document and used to read both sides.
   */
  private boolean routingKeyDiff(OpDoc before, OpDoc after) {
    String routingPropertyName = before.getRoutingPropertyName();
    return !before.getSpaceDocument().getProperty(routingPropertyName)
            .equals(after.getSpaceDocument().getProperty(routingPropertyName));
  }

  private boolean isDifferent(String idPropName, OpDoc before, OpDoc after) {
    return !before.getSpaceDocument().getProperty(idPropName)
            .equals(after.getSpaceDocument().getProperty(idPropName));
  }
}
