package cern.nxcals.data.access.api.exception;

/**
 * Thrown when the types a field had across schema versions cannot be promoted to one type.
 */
public class IncompatibleSchemaPromotionException extends RuntimeException {

    public IncompatibleSchemaPromotionException(String message) {
        super(message);
    }

    public IncompatibleSchemaPromotionException(String message, Throwable cause) {
        super(message, cause);
    }
}
