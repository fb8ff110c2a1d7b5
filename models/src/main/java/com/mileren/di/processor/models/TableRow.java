/*
 * Mutable holder that pairs a Flink Row with the table, schema, timestamp and transaction id it
 * came from. Each property has a no-argument reader and a same-named one-argument writer. The
 * writer returns this, so a row can be built by chaining calls on the no-argument constructor.
 * equals and hashCode cover all five properties and treat null values as equal to each other.
 */
package com.mileren.di.processor.models;

import javax.annotation.Nullable;

import org.apache.flink.types.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableRow {
    private static final Logger log = LoggerFactory.getLogger(TableRow.class);
    private Row row;
    private String table;
    private String schema;
    private Long timestamp;


    private String transactionId;

    /**
     * Delegates to the Row's by-name lookup and throws NullPointerException when no row has been
     * set.
     */
    @Nullable
    public Object getField(String name){
        return row.getField(name);
    }

    public Row row(){
        return row;
    }

    public String table(){
        return table;
    }

    public String schema(){
        return schema;
    }

    public Long timestamp(){
        return timestamp;
    }

    public String transactionId(){
        return transactionId;
    }

    /**
     * The writers only assign a value and never check it, so any property may stay null.
     */
    public TableRow row(Row row){
        this.row=row;
        return this;
    }

    public TableRow table(String table){
        this.table=table;
        return this;
    }


    public TableRow schema(String schema){
        this.schema=schema;
        return this;
    }

    public TableRow timestamp(Long timestamp){
        this.timestamp=timestamp;
        return this;
    }

    public TableRow transactionId(String transactionId){
        this.transactionId = transactionId;
        return this;
    }

    public TableRow(Row row, String table, String schema, Long timestamp, String transactionId){
        this.row = row;
        this.table = table;
        this.schema = schema;
        this.timestamp = timestamp;
        this.transactionId = transactionId;
    }

    public TableRow(){
    }

    @Override
    public String toString(){
        return "TableRow(row=" + row() + ", table=" + table() + ", schema=" + schema() + ", timestamp=" + timestamp()
                + ", transactionId=" + transactionId() + ")";
    }

    /**
     * Properties are compared in the same order as in hashCode: timestamp, row, table, schema,
     * transaction id. Each comparison is null-safe, and the first mismatch returns false.
     */
    @Override
    public boolean equals(Object o){
        if (o == this) {
            return true;
        }
        if (!(o instanceof TableRow)) {
            return false;
        }
        TableRow other = (TableRow) o;
        // Asking the other object whether it accepts this one keeps equality symmetric when a
        // subclass overrides canEqual to refuse plain TableRows.
        if (!other.canEqual(this)) {
            return false;
        }
        Object thisTimestamp = timestamp();
        Object otherTimestamp = other.timestamp();
        if (thisTimestamp == null ? otherTimestamp != null : !thisTimestamp.equals(otherTimestamp)) {
            return false;
        }
        Object thisRow = row();
        Object otherRow = other.row();
        if (thisRow == null ? otherRow != null : !thisRow.equals(otherRow)) {
            return false;
        }
        Object thisTable = table();
        Object otherTable = other.table();
        if (thisTable == null ? otherTable != null : !thisTable.equals(otherTable)) {
            return false;
        }
        Object thisSchema = schema();
        Object otherSchema = other.schema();
        if (thisSchema == null ? otherSchema != null : !thisSchema.equals(otherSchema)) {
            return false;
        }
        Object thisTransactionId = transactionId();
        Object otherTransactionId = other.transactionId();
        if (thisTransactionId == null ? otherTransactionId != null : !thisTransactionId.equals(otherTransactionId)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other){
        return other instanceof TableRow;
    }

    @Override
    public int hashCode(){
        // Each property folds in as result*59 plus its hash, or plus 43 when it is null. With all
        // five null this gives 102, then 6061, 357642, 21100921 and finally 1244954382. Non-null
        // hashes can overflow int and wrap silently.
        int result = 1;
        Object timestampValue = timestamp();
        result = result * 59 + (timestampValue == null ? 43 : timestampValue.hashCode());
        Object rowValue = row();
        result = result * 59 + (rowValue == null ? 43 : rowValue.hashCode());
        Object tableValue = table();
        result = result * 59 + (tableValue == null ? 43 : tableValue.hashCode());
        Object schemaValue = schema();
        result = result * 59 + (schemaValue == null ? 43 : schemaValue.hashCode());
        Object transactionIdValue = transactionId();
        result = result * 59 + (transactionIdValue == null ? 43 : transactionIdValue.hashCode());
        return result;
    }
}
