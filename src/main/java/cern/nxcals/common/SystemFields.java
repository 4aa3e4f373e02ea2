package cern.nxcals.common;

import java.util.Arrays;
import java.util.Locale;

/**
 * Names of the fields that every record holds (the entity id) and of the columns the data access extracts.
 * Each value is the constant's name in lower case.
 */
public enum SystemFields {
    NXC_ENTITY_ID,
    NXC_EXTR_ENTITY_ID,
    NXC_EXTR_TIMESTAMP,
    NXC_EXTR_VALUE,
    NXC_EXTR_VARIABLE_NAME;

    private final String value = name().toLowerCase(Locale.ROOT);

    public String getValue() {
        return value;
    }

    public static boolean isFieldName(String name) {
        return Arrays.stream(values()).anyMatch(field -> field.value.equals(name));
    }
}
