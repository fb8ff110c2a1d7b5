/*
 * Flink ProcessFunction that turns raw Kafka CDC records into TableRowTuple pairs of before and
 * after rows. For each record it parses the key and value through MessageContainerFactory and
 * resolves the CDC operation. It then reads the table, schema, optional transaction id and
 * timestamp by JSON path, finds the table's extraction config through PipelineConfigHelper, and
 * fills rows with PropertiesSetter. Records that fail these checks are counted in metrics and,
 * except for empty-value records, sent as their raw value to the side output tag. open must run
 * before processElement, because it creates the parse-time histogram.
 */
package com.mileren.di.processor.models.mapper;

import com.codahale.metrics.SlidingTimeWindowReservoir;
import com.mileren.di.mdm.models.JavaTypeEnum;
import com.mileren.di.mdm.models.global.CdcExtractionConfig;
import com.mileren.di.mdm.models.pipeline.FullProcessorConfig;
import com.mileren.di.mdm.models.pipeline.TableExtraction;
import com.mileren.di.processor.models.TableRow;
import com.mileren.di.processor.models.cdc.CdcOperationEnum;
import com.mileren.di.processor.models.cdc.CdcOperationResolver;
import com.mileren.di.processor.models.data.MessageContainer;
import com.mileren.di.processor.models.data.MessageContainerFactory;
import com.mileren.di.processor.models.data.PropertiesSetter;
import com.mileren.di.processor.models.metrics.MessageReporterFactory;
import com.mileren.di.processor.parser.exception.DataException;
import com.mileren.di.processor.parser.exception.JsonParseException;
import com.mileren.di.processor.parser.exception.PartialPathException;
import com.mileren.di.processor.parser.parsers.Parser;
import com.mileren.di.processor.parser.parsers.ParserFactory;
import com.mileren.di.processor.parser.utils.FormatterUtils;
import com.jayway.jsonpath.InvalidJsonException;
import com.jayway.jsonpath.PathNotFoundException;

import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.dropwizard.metrics.DropwizardHistogramWrapper;
import org.apache.flink.metrics.Histogram;
import org.apache.flink.metrics.groups.OperatorMetricGroup;
import org.apache.flink.streaming.api.functions.ProcessFunction;
import org.apache.flink.types.Row;
import org.apache.flink.types.RowKind;
import org.apache.flink.types.RowUtils;
import org.apache.flink.util.Collector;
import org.apache.flink.util.OutputTag;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.google.common.base.Strings;

public class KafkaTableRowMapper extends ProcessFunction<ConsumerRecord, TableRowTuple> {
  private static final Logger log = LogManager.getLogger(KafkaTableRowMapper.class);

  private final CdcOperationResolver cdcOperationResolver;
  private final MessageContainerFactory messageContainerFactory;
  private final PropertiesSetter propertiesSetter;
  private final MessageReporterFactory messageReporterFactory;
  private final OutputTag<String> outputTag;
  private final ErrorLogger errorLogger;
  private final CdcExtractionConfig cdcExtractionConfig;
  /**
   * Kept as the pattern string; a DateTimeFormatter is built from it on every timestamp read.
   */
  private final String timestampFormatPattern;
  /**
   * Computed once from the timestamp format and passed to the parser with each timestamp read.
   */
  private final int milliSecondsTimestampExtractionFormatterStrLength;
  private final PipelineConfigHelper pipelineConfigHelper;
  /**
   * Transient, so it is not serialized with the function; it is created in open and stays null
   * until then.
   */
  private transient Histogram histogram;

  public KafkaTableRowMapper(
      ErrorLogger errorLogger,
      OutputTag<String> outputTag,
      FullProcessorConfig dataPipelineConfig,
      MessageReporterFactory messageReporterFactory) {

    this.errorLogger = errorLogger;
    this.outputTag = outputTag;
    this.cdcOperationResolver =
        new CdcOperationResolver(dataPipelineConfig.getPipelineConfig().getCdcExtractionConfig());
    this.messageContainerFactory =
        new MessageContainerFactory(new ParserFactory(), dataPipelineConfig);
    this.propertiesSetter = new PropertiesSetter();
    this.messageReporterFactory = messageReporterFactory;
    this.cdcExtractionConfig = dataPipelineConfig.getPipelineConfig().getCdcExtractionConfig();
    this.timestampFormatPattern = cdcExtractionConfig.getTimestampExtractionFormat();
    this.milliSecondsTimestampExtractionFormatterStrLength =
        FormatterUtils.getMillisecondsStringLength(
            cdcExtractionConfig.getTimestampExtractionFormat());
    this.pipelineConfigHelper = new PipelineConfigHelper(dataPipelineConfig);
  }

  @Override
  public void open(Configuration parameters) throws Exception {
    super.open(parameters);
    // A Dropwizard histogram over a one-minute sliding time window, wrapped so Flink's metric
    // group exposes it as kafkaMessageParseTime.
    com.codahale.metrics.Histogram dropwizardHistogram =
        new com.codahale.metrics.Histogram(
            new SlidingTimeWindowReservoir(1, TimeUnit.MINUTES));
    this.histogram =
        getRuntimeContext()
            .getMetricGroup()
            .histogram("kafkaMessageParseTime", new DropwizardHistogramWrapper(dropwizardHistogram));
  }

  @Override
  public void processElement(ConsumerRecord consumerRecord, Context ctx, Collector<TableRowTuple> out) {
    TableRowTuple tableRowTuple;
    // Start time for the parse-time histogram; only records that reach the end of the try are
    // measured.
    long start = System.nanoTime();
    OperatorMetricGroup metricGroup = getRuntimeContext().getMetricGroup();

    try {
      // A null key becomes "{}"; key and value bytes are decoded with the platform default
      // charset.
      String kafkaMessageKey = (consumerRecord.key() != null) ?
              new String((byte[]) consumerRecord.key()) : "{}";
      String kafkaMessageValue = (consumerRecord.value() != null) ?
              new String((byte[]) consumerRecord.value()) : null;
      // Null or blank values are compaction tombstones. They are counted as failed and dropped
      // without reaching the side output.
      if (Strings.isNullOrEmpty(kafkaMessageValue) || kafkaMessageValue.trim().length() == 0) {
        log.debug(
            "Ignoring message with no value (Kafka log compaction message). Message key: {}",
            kafkaMessageKey);
        messageReporterFactory.markFailedEvent(metricGroup);
        return;
      }
      MessageContainer messageContainer =
          messageContainerFactory.create(
              consumerRecord.topic(), kafkaMessageKey, kafkaMessageValue);
      CdcOperationEnum cdcOperation = cdcOperationResolver.resolve(messageContainer);
      log.debug("Will perform CDC operation '{}'", cdcOperation);

      Parser valueParser = messageContainer.getValueParser();

      String tableName;
      // Each required property has its own try so its failure is reported under a specific
      // ErrorCause; the catch takes any Exception, including the DataException thrown for a
      // missing value.
      try {
        tableName = getStringProperty(kafkaMessageValue, valueParser,
                  cdcExtractionConfig.getTableNameExtractionJsonPath(),
                  "tableName");
      } catch (Exception e) {
        // The table name is not known yet, so the failure metric is recorded with a null table
        // name.
        processException(e, null, cdcOperation, ctx, consumerRecord, ErrorCause.MISSING_TABLE_NAME);
        return;
      }


      String schemaName;
      try  {
        schemaName = getStringProperty(kafkaMessageValue, valueParser,
                                cdcExtractionConfig.getSchemaNameExtractionJsonPath(),
                                "schemaName");
      } catch (Exception e) {
        processException(e, tableName, cdcOperation, ctx, consumerRecord, ErrorCause.MISSING_SCHEMA_NAME);
        return;
      }


      String transactionId = null;
      // The transaction id is optional: with no configured path it stays null and raises no error.
      if (cdcExtractionConfig.getTransactionIdExtractionJsonPath() != null) {
        try {
          transactionId = getStringProperty(kafkaMessageValue,
                  valueParser,
                  cdcExtractionConfig.getTransactionIdExtractionJsonPath(),
                  "transactionId");
        } catch (Exception e) {
          processException(e, tableName, cdcOperation, ctx, consumerRecord, ErrorCause.MISSING_TRANSACTION_ID);
          return;
        }
      }

      Timestamp timestamp = null;
      try {
        timestamp = getTimestampProperty(valueParser,
                              cdcExtractionConfig.getTimestampExtractionJsonPath());
      } catch (PathNotFoundException nfe) {
        log.warn(nfe.getMessage());
      } catch (Exception e) {
        processException(e, tableName, cdcOperation, ctx, consumerRecord, ErrorCause.MISSING_TIMESTAMP);
        return;
      }

      // true when the table has no space mapping
      if (pipelineConfigHelper.hasTableSpaceMappingForTable(schemaName, tableName)) {
        log.warn("no table mapping found for table {} and schema {}", tableName, schemaName);
        // Unlike processException, this path marks only an error event, not a failed event, and
        // logs no exception.
        handleErrorMessage(ctx, consumerRecord, ErrorCause.TABLE_NOT_CONFIGURED, metricGroup, null);
        return;
      }

      // Matches schema and table case-insensitively and takes the first configured match.
      Optional<TableExtraction> tableExtraction =
          pipelineConfigHelper.getTableExtraction(schemaName, tableName);

      if (!tableExtraction.isPresent()) {
        log.warn("no table extraction found for table {} and schema {}", tableName, schemaName);
        handleErrorMessage(ctx, consumerRecord, ErrorCause.TABLE_NOT_CONFIGURED, metricGroup, null);
        return;
      }

      try {
        tableRowTuple =
                handleType(tableExtraction.get(), messageContainer, cdcOperation, timestamp, transactionId);
      } catch (PartialPathException e) {
        // The exception is passed on so handleErrorMessage logs it together with the record.
        handleErrorMessage(ctx, consumerRecord, ErrorCause.PARTIAL_PATH, metricGroup, e);

        return;

      }
      long end = System.nanoTime();
      // Duration in microseconds: for example, 2,500,000 ns between start and end records 2500.
      long duration = (end - start) / 1000;
      histogram.update(duration);

      // Success is counted before the tuple is emitted.
      messageReporterFactory.markEvent(tableName, schemaName, cdcOperation, metricGroup);

    } catch (JsonParseException | InvalidJsonException | IllegalArgumentException e) {
      // Catches parse failures outside the inner try blocks, such as those from building the
      // message container or resolving the operation. The inner blocks catch Exception themselves,
      // so their parse errors are reported under their own cause. Exception types not listed here
      // propagate out of processElement.
      errorLogger.logError(ErrorCause.PARSE_MESSAGE, "failed mapping ConsumerRecord to TableRow", e);
      handleErrorMessage(ctx, consumerRecord, ErrorCause.PARSE_MESSAGE, metricGroup, null);
      return;
    }

    // Reached only on success, because every failure branch above returns first.
    out.collect(tableRowTuple);
  }

  /**
   * Shared failure path for the property lookups. It logs the exception under its cause and marks
   * a failed event for the table and operation. It then routes the record to the side output
   * through handleErrorMessage with a null exception, so the error is not logged twice.
   */
  private void processException(Exception exception, String tableName,
                                CdcOperationEnum cdcOperation,
                                Context ctx, ConsumerRecord consumerRecord,
                                ErrorCause errorCause) {
    OperatorMetricGroup metricGroup = getRuntimeContext().getMetricGroup();
    errorLogger.logError(errorCause, exception.getMessage(), exception);
    messageReporterFactory.markFailedEvent(tableName, cdcOperation, metricGroup);
    handleErrorMessage(ctx, consumerRecord, errorCause, metricGroup, null);
  }

  /**
   * Logs only when a DataException is passed, counts an error event for the cause, and emits the
   * record's raw value to the side output. The value is non-null here, because null and blank
   * values return before any call to this method.
   */
  private void handleErrorMessage(Context ctx, ConsumerRecord consumerRecord, ErrorCause errorCause,
                                  OperatorMetricGroup metricGroup, DataException exception) {
    if (exception != null) {
      errorLogger.logError(errorCause, "Data Exception with error cause ["+errorCause+"] for consumer record ["+consumerRecord+"]", exception);
    }
    messageReporterFactory.markErrorEvent(errorCause, metricGroup);
    ctx.output(outputTag, new String((byte[]) consumerRecord.value()));
  }

  /**
   * A JSON path is read as a String from the parsed value: for example "$.table" is looked up,
   * while "orders" comes back as "orders". A null lookup result throws DataException naming the
   * property, the path and the whole message.
   */
  private String getStringProperty(String kafkaMessageValue, Parser valueParser,
                                   String valueSelector, String propertyName) {

    // a selector that is not a JSON path is taken as the literal value
    if (!valueSelector.startsWith("$")) {
      return valueSelector;
    }

    String property = (String) valueParser.getValue(valueSelector, JavaTypeEnum.String);
    if (property == null) {
      String errMsg = propertyName + " name missing from path "
              + valueSelector
              + " in message "
              + kafkaMessageValue;
      throw new DataException(errMsg);
    }
    return property;
  }

  /**
   * Returns null when the selector is not a JSON path, so no timestamp is set. Otherwise it reads
   * the raw JSON string at the path and parses it with a formatter built from the configured
   * pattern and the precomputed millisecond length.
   */
  private Timestamp getTimestampProperty(Parser valueParser, String valueSelector) {

    if (!valueSelector.startsWith("$")) {
      return null;
    }
    return valueParser.getTimestamp(valueParser.getJsonStringValue(valueSelector),
            DateTimeFormatter.ofPattern(timestampFormatPattern),
            milliSecondsTimestampExtractionFormatterStrLength);
  }


  /**
   * Builds the rows for the operation: INSERT fills only after, DELETE only before, and UPDATE
   * both; any other value leaves both sides null.
   */
  private TableRowTuple handleType(
      TableExtraction tableExtraction,
      MessageContainer messageContainer,
      CdcOperationEnum cdcOperation,
      Timestamp timestamp,
      String transactionId) {

    // Maps each column name to its index in configured column order: columns id and name give
    // {id=0, name=1}, and a repeated name keeps its last index.
    LinkedHashMap<String, Integer> positionByName = new LinkedHashMap<>();
    // Initial field values for each row start as the column names themselves; PropertiesSetter
    // then writes the extracted values into the row by name.
    Object[] fieldByPosition = new Object[tableExtraction.getColumns().size()];
    for (int i = 0; i < tableExtraction.getColumns().size(); i++) {
      positionByName.put(tableExtraction.getColumns().get(i).getColumnName(), i);
      fieldByPosition[i] = tableExtraction.getColumns().get(i).getColumnName();
    }

    TableRow before = null;
    TableRow after = null;
    switch (cdcOperation) {
      case INSERT:
        after =
            createTableRow(
                RowKind.INSERT,
                    cdcOperation,
                tableExtraction,
                fieldByPosition,
                positionByName,
                transactionId,
                messageContainer,
                    timestamp);
        break;
      case UPDATE:
        // The before image of an update is filled as a DELETE operation, while its RowKind is
        // UPDATE_BEFORE.
        before =
            createTableRow(
                RowKind.UPDATE_BEFORE,
                CdcOperationEnum.DELETE,
                tableExtraction,
                fieldByPosition,
                positionByName,
                transactionId,
                messageContainer,
                timestamp);
        after =
            createTableRow(
                RowKind.UPDATE_AFTER,
                cdcOperation,
                tableExtraction,
                fieldByPosition,
                positionByName,
                transactionId,
                messageContainer,
                timestamp);
        break;
      case DELETE:
        before =
            createTableRow(
                RowKind.DELETE,
                cdcOperation,
                tableExtraction,
                fieldByPosition,
                positionByName,
                transactionId,
                messageContainer,
                timestamp);
        break;
    }

    return TableRowTuple.of(before, after);
  }

  /**
   * Each row gets its own copy of the field array, so the before and after rows of an update do
   * not share storage. PropertiesSetter writes values through row::setField, and the timestamp is
   * stored as epoch milliseconds or null.
   */
  private TableRow createTableRow(
      RowKind rowKind,
      CdcOperationEnum cdcOperation,
      TableExtraction tableExtraction,
      Object[] fieldByPosition,
      LinkedHashMap<String, Integer> positionByName,
      String transactionId,
      MessageContainer messageContainer,
      Timestamp timestamp) {
    Row row =
        RowUtils.createRowWithNamedPositions(
            rowKind,
                Arrays.copyOf(fieldByPosition, fieldByPosition.length),
            positionByName);

    propertiesSetter.setProperties(cdcOperation, tableExtraction, messageContainer, row::setField);
    return new TableRow(
        row,
        tableExtraction.getTableName(),
        tableExtraction.getSchemaName(), timestamp != null ? timestamp.getTime() : null,
            transactionId);
  }
}
