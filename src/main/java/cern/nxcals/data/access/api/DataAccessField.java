/*
 * Immutable description of one field: its name, Spark data type, Avro schema and an optional
 * alias. Equality and hashing look only at fieldName. In a set or map, two instances with the same
 * name but different types or aliases therefore count as one.
 */
package cern.nxcals.data.access.api;

import org.apache.avro.Schema;
import org.apache.spark.sql.types.DataType;

final class DataAccessField {

    private final String fieldName;
    private final DataType dataType;
    private final Schema fieldSchema;
    private final String alias;

    /**
     * Only null means no alias; an empty string counts as an alias.
     */
    public boolean hasAlias() {
        return null != this.alias;
    }

    /**
     * Name "v" with alias "voltage" gives "voltage"; with a null alias it gives "v".
     */
    public String getQualifiedName() {
        return hasAlias() ? this.alias : this.fieldName;
    }

    public DataAccessField(String fieldName, DataType dataType, Schema fieldSchema, String alias) {
        this.fieldName = fieldName;
        this.dataType = dataType;
        this.fieldSchema = fieldSchema;
        this.alias = alias;
    }

    public String getFieldName() {
        return this.fieldName;
    }

    public DataType getDataType() {
        return this.dataType;
    }

    public Schema getFieldSchema() {
        return this.fieldSchema;
    }

    public String getAlias() {
        return this.alias;
    }

    public String toString() {
        return "DataAccessField(fieldName=" + this.getFieldName() + ", dataType=" + this.getDataType() + ", fieldSchema=" + this.getFieldSchema() + ", alias=" + this.getAlias() + ")";
    }

    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof DataAccessField)) {
            return false;
        } else {
            DataAccessField other = (DataAccessField)o;
            Object thisFieldName = this.getFieldName();
            Object otherFieldName = other.getFieldName();
            return thisFieldName == null ? otherFieldName == null : thisFieldName.equals(otherFieldName);
        }
    }

    public int hashCode() {
        // Hashes fieldName alone to match equals; a null name contributes the fixed 43.
        int PRIME = 59;
        int result = 1;
        Object fieldName = this.getFieldName();
        result = result * PRIME + (fieldName == null ? 43 : fieldName.hashCode());
        return result;
    }
}
