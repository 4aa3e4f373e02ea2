package cern.nxcals.common.domain;

import lombok.Value;

/**
 * One version of an entity's record schema, as Avro JSON text.
 */
@Value
public class SchemaData {
    long id;
    String schemaJson;
}
