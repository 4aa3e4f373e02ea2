/*
 * Converts objects to JSON strings and back through one shared Jackson ObjectMapper, turning any
 * IOException into an exception from ExceptionsFactory that carries the offending input.
 */
package cern.nxcals.data.access.builders.mapper;

import cern.nxcals.data.access.ExceptionsFactory;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.JavaType;

public final class QueryBuilderMapper {

    /**
     * Shared by both methods and never reconfigured here, so concurrent calls can use it.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private QueryBuilderMapper() {
    }

    public static String serializeOrThrow(Object objectToSerialize){
        try {
            return OBJECT_MAPPER.writeValueAsString(objectToSerialize);
        } catch (IOException exception) {
            throw ExceptionsFactory.createSerializationException(objectToSerialize, exception);
        }
    }

    /**
     * T is inferred at the call site, so a javaType that does not match it fails only as a
     * ClassCastException in the caller.
     */
    public static <T> T deserializeOrThrow(String objectToDeserialize, JavaType javaType) {
        try {
            return OBJECT_MAPPER.readValue(objectToDeserialize, javaType);
        } catch (IOException exception) {
            throw ExceptionsFactory.createDeserializationException(objectToDeserialize, exception);
        }
    }
}
