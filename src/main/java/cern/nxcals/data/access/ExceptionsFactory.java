/*
 * Builds exceptions with formatted messages but does not throw them, so callers must throw the
 * result themselves. The cause passed in stays attached as the exception's cause.
 */
package cern.nxcals.data.access;

public final class ExceptionsFactory {

    private static final String SERIALIZATION_ERROR_FORMAT = "Unable to serialize to JSON: [%s]";
    private static final String DESERIALIZATION_ERROR_FORMAT = "Unable to deserialize to JSON: [%s]";
    private static final String VALUE_NOT_PRESENT_ERROR_FORMAT = "%s value is not present in [%s]";

    private ExceptionsFactory() {
    }

    public static RuntimeException createSerializationException(Object objectToSerialize, Throwable cause) {
        return new RuntimeException(String.format(SERIALIZATION_ERROR_FORMAT, objectToSerialize), cause);
    }

    public static RuntimeException createDeserializationException(Object objectToDeserialize, Throwable cause) {
        return new RuntimeException(String.format(DESERIALIZATION_ERROR_FORMAT, objectToDeserialize), cause);
    }

    /**
     * The class is rendered by getName, so String.class with parent {a=1} gives "java.lang.String
     * value is not present in [{a=1}]". A null class fails with NullPointerException.
     */
    public static IllegalArgumentException createValueNotPresentException(Class missingValueClass, Object parentObject) {
        return new IllegalArgumentException(String.format(VALUE_NOT_PRESENT_ERROR_FORMAT,
                missingValueClass.getName(), parentObject));
    }
}
