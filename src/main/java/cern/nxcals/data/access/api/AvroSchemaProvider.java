/*
 * Single-instance enum that makes two-branch Avro union schemas. It formats both type names into a
 * JSON array and parses that with one shared parser.
 */
package cern.nxcals.data.access.api;

import java.util.Objects;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

enum AvroSchemaProvider {
    INSTANCE;

    private static final Logger log = LoggerFactory.getLogger(AvroSchemaProvider.class);
    public static final String UNION_SCHEMA_CONTENT_FORMAT = "[\"%s\",\"%s\"]";
    private static final Schema.Parser schemaParser = new Schema.Parser();

    public Schema getUnionWithNullableType(Schema.Type type) {
        return getUnionWithDefaultType(type, null);
    }

    public Schema getUnionWithDefaultType(Schema.Type type, Schema.Type defaultType) {
        Objects.requireNonNull(type, "Schema type cannot be null!");
        // With a null defaultType, %s writes "null", which is Avro's null type. So LONG with no
        // default gives ["null","long"], and INT as default with STRING gives ["int","string"].
        String defaultTypeName = null != defaultType ? defaultType.getName() : null;
        String unionSchemaContent = String.format(UNION_SCHEMA_CONTENT_FORMAT, defaultTypeName, type.getName());
        return schemaParser.parse(unionSchemaContent);
    }
}
