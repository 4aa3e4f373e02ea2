/*
 * Collects a field's name, Spark type, Avro schema and alias through chained setters, then builds
 * a DataAccessField. Any setter not called leaves its value null in the result.
 */
package cern.nxcals.data.access.api;

import org.apache.avro.Schema;
import org.apache.spark.sql.types.DataType;

class DataAccessFieldBuilder {
    private final String fieldName;
    private DataType dataType;
    private Schema fieldSchema;
    private String alias;

    DataAccessFieldBuilder(String fieldName) {
        this.fieldName = fieldName;
    }

    DataAccessFieldBuilder dataType(DataType dataType) {
        this.dataType = dataType;
        return this;
    }

    DataAccessFieldBuilder fieldSchema(Schema fieldSchema) {
        this.fieldSchema = fieldSchema;
        return this;
    }

    DataAccessFieldBuilder alias(String alias) {
        this.alias = alias;
        return this;
    }

    DataAccessField build() {
        return new DataAccessField(fieldName, dataType, fieldSchema, alias);
    }
}
