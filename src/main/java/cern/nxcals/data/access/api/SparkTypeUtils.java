/*
 * Maps Avro schemas to Spark SQL types. A nullable union is unwrapped to its first non-null
 * member, and a schema is converted with Spark's Avro converter.
 */
package cern.nxcals.data.access.api;

import org.apache.avro.Schema;
import org.apache.spark.sql.avro.SchemaConverters;
import org.apache.spark.sql.types.DataType;

final class SparkTypeUtils {

    private SparkTypeUtils() {
    }

    /**
     * The non-null member of a nullable union, e.g. double for ["null","double"].
     */
    static Schema getSchemaUnionType(Schema union) {
        return union.getTypes().stream()
                .filter(type -> type.getType() != Schema.Type.NULL)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Union has no non-null type: " + union));
    }

    static DataType getDataTypeFor(Schema schema) {
        // The converter's nullability flag is dropped; only the type is returned.
        return SchemaConverters.toSqlType(schema).dataType();
    }
}
