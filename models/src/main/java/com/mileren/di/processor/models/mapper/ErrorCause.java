/*
 * Reasons a Kafka record fails to map, passed to error logging and error metrics.
 */
package com.mileren.di.processor.models.mapper;

public enum ErrorCause {
  MISSING_TRANSACTION_ID,
  MISSING_TABLE_NAME,
  MISSING_SCHEMA_NAME,
  MISSING_TIMESTAMP,
  UNKNOWN,
  PARSE_MESSAGE,
  TABLE_NOT_CONFIGURED,
  PARTIAL_PATH,
}
