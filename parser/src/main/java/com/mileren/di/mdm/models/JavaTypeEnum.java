/*
 * The Java types that a column or space property can be configured with, each with the class that
 * values of that type have. Parsers key their value readers by these constants.
 */
package com.mileren.di.mdm.models;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

public enum JavaTypeEnum {
    String(String.class),
    Double(Double.class),
    Integer(Integer.class),
    Short(Short.class),
    Long(Long.class),
    Boolean(Boolean.class),
    BigInteger(BigInteger.class),
    BigDecimal(BigDecimal.class),
    Document(Map.class),
    SqlTimestamp(java.sql.Timestamp.class),
    SqlTime(java.sql.Time.class),
    SqlDate(java.sql.Date.class),
    LocalDateTime(java.time.LocalDateTime.class),
    LocalTime(java.time.LocalTime.class),
    LocalDate(java.time.LocalDate.class),
    StringArray(String[].class),
    DoubleArray(Double[].class),
    IntArray(Integer[].class),
    ShortArray(Short[].class),
    LongArray(Long[].class),
    BooleanArray(Boolean[].class),
    BigIntegerArray(BigInteger[].class),
    BigDecimalArray(BigDecimal[].class),
    DocumentArray(Map[].class),
    LocalDateTimeArray(java.time.LocalDateTime[].class),
    LocalTimeArray(java.time.LocalTime[].class),
    LocalDateArray(java.time.LocalDate[].class);

    private final Class<?> type;

    JavaTypeEnum(Class<?> type) {
        this.type = type;
    }

    public Class<?> getType() {
        return type;
    }
}
