/*
 * Picks one Avro schema, and the Spark data type derived from it, for a requested field from all
 * the schemas that field has across the queried entity schemas. A field that already carries a
 * schema is returned as is when no candidates are found. A single candidate is used unchanged.
 * Several candidates are promoted only if every type is boolean or numeric: identical types reuse
 * the union-typed candidate, mixed types widen to the broadest numeric type wrapped in a nullable
 * union. The field is then rebuilt with its name and alias kept.
 */
package cern.nxcals.data.access.api;

import cern.nxcals.common.SystemFields;
import cern.nxcals.data.access.api.exception.IncompatibleSchemaPromotionException;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Type;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.avro.Schema.Type.BOOLEAN;
import static org.apache.avro.Schema.Type.DOUBLE;
import static org.apache.avro.Schema.Type.FLOAT;
import static org.apache.avro.Schema.Type.INT;
import static org.apache.avro.Schema.Type.LONG;
import static org.apache.avro.Schema.Type.UNION;

enum FieldTypeResolver {

    INSTANCE;

    private static final Logger log = LoggerFactory.getLogger(FieldTypeResolver.class);

    private final AvroSchemaProvider schemaProvider = AvroSchemaProvider.INSTANCE;

    /**
     * Any type outside this set makes promotion fail, but BOOLEAN counts as allowed, so a mix such
     * as {BOOLEAN, LONG} promotes to LONG.
     */
    private static final Set<Type> PRIMITIVE_NUMERIC_TYPES = Collections.unmodifiableSet(
            EnumSet.of(BOOLEAN, INT, LONG, FLOAT, DOUBLE));

    public DataAccessField enrichFieldWithSchema(DataAccessField field, Set<Schema> fieldSchemas) {
        Objects.requireNonNull(field, "DataAccessField is required for type promotion cannot be null!");
        if (CollectionUtils.isEmpty(fieldSchemas)) {
            if (field.getFieldSchema() != null) {
                return field;
            } else {
                throw new IllegalArgumentException(
                        "Provided collection of schemas is empty. Requested promotion for field=" + field);
            }
        }
        // A system field with several distinct schemas is rejected rather than promoted, even when
        // the types could be widened.
        if (SystemFields.isFieldName(field.getQualifiedName()) && fieldSchemas.size() > 1) {
            String schemasTypes = fieldSchemas.stream()
                    .map(Schema::toString)
                    .collect(Collectors.joining(", "));
            String message = "Found System field: " + field.getFieldName()
                    + " with more than one schema types! Got: " + schemasTypes;
            throw new IllegalStateException(message);
        }
        Schema fieldSchema;
        // With exactly one candidate no promotion happens, so a plain non-union schema is kept as
        // it is.
        if (fieldSchemas.size() == 1) {
            fieldSchema = fieldSchemas.iterator().next();
        } else {
            try {
                fieldSchema = getPromotedSchema(fieldSchemas);
            } catch (IncompatibleSchemaPromotionException exception) {
                // The exception is wrapped again only so that the message names the field whose
                // schemas clashed.
                throw new IncompatibleSchemaPromotionException(
                        "Unsupported type promotion for field " + field.getFieldName(), exception);
            }
        }
        return buildFieldWithSchema(field, fieldSchema);
    }

    private Schema getPromotedSchema(Set<Schema> schemas) {
        Set<Type> schemaTypes = schemas.stream()
                .map(this::getSchemaTypeFor)
                .collect(Collectors.toSet());
        if (hasNonPrimitiveTypes(schemaTypes)) {
            throw new IncompatibleSchemaPromotionException(
                    "Unsupported type promotion of schemas [" + schemas + "]. Found non-primitive schema type!");
        }
        // Example: the schemas "double" and ["null","double"] both map to DOUBLE, so the union one
        // is returned. Same-type schemas with no union among them fail here.
        if (schemaTypes.size() == 1) {
            //If all of the schemas have the same type, simply use schema that has UNION type.
            for (Schema schema : schemas) {
                if (schema.getType().equals(UNION)) {
                    return schema;
                }
            }
            throw new IllegalStateException(
                    "Cannot promote different schemas with the same type if none of them is UNION");
        } else {
            // Example: {INT, LONG, DOUBLE} resolves to DOUBLE, and the provider returns a union of
            // null and double for it.
            Type promotedType = getBinaryNumericPromotedType(schemaTypes);
            //We need now a schema of type UNION of promotedType and NULL
            return schemaProvider.getUnionWithNullableType(promotedType);
        }
    }

    private boolean hasNonPrimitiveTypes(Set<Type> types) {
        Objects.requireNonNull(types, "Schema field types must not be null!");
        return (types.stream().anyMatch(type -> !PRIMITIVE_NUMERIC_TYPES.contains(type)));
    }

    private Type getSchemaTypeFor(Schema schema) {
        //For a union schema (e.g. ["null","double"]) use the type of its non-null member
        if (UNION.equals(schema.getType())) {
            // Recursion keeps unwrapping in case the selected member is itself a union.
            return getSchemaTypeFor(SparkTypeUtils.getSchemaUnionType(schema));
        }
        return schema.getType();
    }

    //Promotes to the widest numeric type present
    private Type getBinaryNumericPromotedType(Collection<Type> types) {
        Type promotedType;
        // The order of the checks sets the precedence DOUBLE, then FLOAT, then LONG; a set holding
        // only INT and BOOLEAN falls through to INT.
        if (types.contains(DOUBLE)) {
            promotedType = DOUBLE;
            log.debug("Promote field of types = {} to double", types);
        } else if (types.contains(FLOAT)) {
            promotedType = FLOAT;
            log.debug("Promote field of types = {} to float", types);
        } else if (types.contains(LONG)) {
            promotedType = LONG;
            log.debug("Promote field of types = {} to long", types);
        } else {
            log.debug("Default action promote field of types = {} to int", types);
            promotedType = INT;
        }
        return promotedType;
    }

    /**
     * Any data type set earlier on the field is replaced by the one derived from the chosen
     * schema.
     */
    private DataAccessField buildFieldWithSchema(DataAccessField field, Schema schema) {
        return new DataAccessFieldBuilder(field.getFieldName())
                .dataType(SparkTypeUtils.getDataTypeFor(schema))
                .fieldSchema(schema)
                .alias(field.getAlias())
                .build();
    }
}
