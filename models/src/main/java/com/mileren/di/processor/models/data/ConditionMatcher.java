/*
 * Tests a parsed message value against selector/value conditions and reports a match when any
 * single condition holds.
 */
package com.mileren.di.processor.models.data;

import com.mileren.di.mdm.models.JavaTypeEnum;
import com.mileren.di.mdm.models.global.Condition;
import com.mileren.di.processor.parser.parsers.Parser;

import java.io.Serializable;
import java.util.List;

public class ConditionMatcher implements Serializable {
    public boolean anyConditionMatch(MessageContainer messageContainer, List<Condition> conditions)  {
        // A null list matches nothing, as does an empty list.
        if (conditions == null) {
            return false;
        }
        for (Condition c: conditions) {
            if (conditionMatch(messageContainer, c)) {
                return true;
            }
        }
        return false;
    }

    private boolean conditionMatch(MessageContainer messageContainer, Condition condition) {
        String selector = condition.getSelector();
        Object conditionValue = condition.getValue();

        Parser valueParser = messageContainer.getValueParser();
        // A selector absent from the value never matches, even when the expected value is null.
        if (!valueParser.containsValue(selector)) {
            return false;
        }
        Object actualValue = valueParser.getValue(selector, JavaTypeEnum.String);
        if (conditionValue == null) {
            // A null expected value matches only a present field whose value is null.
            return actualValue == null;
        } else {
            // Both sides are compared as strings, so a condition value of 5 matches a parsed value
            // "5".
            String actualValueStr = PrimitiveValueToStringConverter.convert(actualValue);
            String conditionValueStr = PrimitiveValueToStringConverter.convert(conditionValue);
            return conditionValueStr.equals(actualValueStr);
        }
    }
}
