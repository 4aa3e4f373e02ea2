/*
 * Holds Jackson JavaType descriptors, all built from one shared ObjectMapper's TypeFactory, which
 * tell a mapper which generic collection to produce when reading JSON. It also holds string
 * constants named as keys. The private constructor blocks instances, so every member is reached
 * statically.
 */
package cern.nxcals.data.access;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.JavaType;

public class Constants {

    private Constants() {
    }
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Static fields initialise top to bottom, so OBJECT_MAPPER must stay above this line and each
     * element type above the types built from it.
     */
    private static final TypeFactory TYPE_FACTORY = OBJECT_MAPPER.getTypeFactory();
    private static final JavaType STRING_JAVA_TYPE = TYPE_FACTORY.constructType(String.class);
    private static final JavaType BOOLEAN_JAVA_TYPE = TYPE_FACTORY.constructType(Boolean.class);
    /**
     * Describes HashSet<HashMap<String, String>>, a set of string-to-string maps.
     */
    public static final JavaType KEY_VALUES_TYPE = TYPE_FACTORY.constructCollectionType(HashSet.class,
            TYPE_FACTORY.constructMapType(HashMap.class, STRING_JAVA_TYPE, STRING_JAVA_TYPE));
    private static final JavaType ALIASES_VALUE_TYPE = TYPE_FACTORY.constructCollectionType(ArrayList.class,
            String.class);
    /**
     * Describes HashMap<String, ArrayList<String>>, taking ALIASES_VALUE_TYPE from above as the
     * value type.
     */
    public static final JavaType ALIASES_TYPE = TYPE_FACTORY.constructMapType(HashMap.class,
            STRING_JAVA_TYPE, ALIASES_VALUE_TYPE);
    public static final JavaType FIELDS_TYPE = TYPE_FACTORY.constructCollectionType(ArrayList.class, 
            STRING_JAVA_TYPE);
    /**
     * Describes HashMap<String, Boolean>.
     */
    public static final JavaType VARIABLE_TYPE = TYPE_FACTORY.constructMapType(HashMap.class, STRING_JAVA_TYPE,
            BOOLEAN_JAVA_TYPE);
    public static final String SYSTEM_KEY = "system";
    public static final String START_TIME_KEY = "start_time";
    public static final String END_TIME_KEY = "end_time";
    public static final String KEY_VALUES_KEY = "key_values";
    public static final String FIELDS_KEY = "fields_key";
    public static final String ALIASES_KEY = "aliases_key";
    public static final String VARIABLE_KEY = "variable";

}
