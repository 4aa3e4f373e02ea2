package cern.nxcals.data.access.api;

import org.apache.avro.Schema;

/**
 * Reads a system's time key definitions: an Avro record whose one field is the record's timestamp.
 */
final class ServiceUtils {

    private ServiceUtils() {
    }

    static String getTimestampFieldName(String timeKeyDefinitions) {
        return getTimestampField(timeKeyDefinitions).name();
    }

    static Schema getTimestampFieldSchema(String timeKeyDefinitions) {
        return getTimestampField(timeKeyDefinitions).schema();
    }

    private static Schema.Field getTimestampField(String timeKeyDefinitions) {
        return new Schema.Parser().parse(timeKeyDefinitions).getFields().get(0);
    }
}
