package cern.nxcals.data.access.api;

import cern.nxcals.common.SystemFields;
import cern.nxcals.common.domain.EntityResourcesData;
import cern.nxcals.common.domain.ResourceData;
import cern.nxcals.common.domain.SchemaData;
import cern.nxcals.common.domain.TimeWindow;
import cern.nxcals.common.utils.IllegalCharacterConverter;
import cern.nxcals.common.utils.TimeUtils;
import cern.nxcals.data.access.ExceptionsFactory;
import cern.nxcals.data.access.api.exception.IncompatibleSchemaPromotionException;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.commons.collections.CollectionUtils;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the data access service
 * A user specified query is split to 2 InternalQueries
 * (one for HDFS and the other one for HBASE)
 *
 *
 */
public class DataAccessServiceImpl implements DataAccessService {
    private static final Logger log = LoggerFactory.getLogger(DataAccessServiceImpl.class);
    private final InternalDataAccessService<ResourcesBasedQuery<HbaseResource>> hbaseService;
    private final InternalDataAccessService<HdfsResourceBasedQuery> hdfsService;

    @VisibleForTesting
    static final Pattern EXPANDED_FIELD_PATTERN = Pattern.compile("(.+?)(_(neg)?\\d+){3}$");

    @VisibleForTesting
    static final String EXPANDED_FIELD_TARGET_ERROR_MESSAGE_FORMAT = "No available schema definition for the expanded field '%s' that is present on the latest schema version! " +
            "Please, adjust your query time window to target an older period.";

    DataAccessServiceImpl(InternalDataAccessService<ResourcesBasedQuery<HbaseResource>> hbaseService,
            InternalDataAccessService<HdfsResourceBasedQuery> hdfsService) {
        this.hbaseService = Objects.requireNonNull(hbaseService);
        this.hdfsService = Objects.requireNonNull(hdfsService);
    }

    /**
     * Main API entry.
     * it validates the incoming query data,
     * splits the queries in HDFS and HBASE ones,
     * calls spark DataSource using those queries
     * and merges the result datasets
     *
     * @param queryDataSet query data built by utilizing the builder
     * @return data set containing all data from both storage types, union of them
     */
    @Override
    public Dataset<Row> createDataSetFor(Set<ResourceQueryData> queryDataSet) {
        log.debug("Create dataset for queries = {}", queryDataSet);
        // An empty request is rejected rather than answered with an empty dataset.
        if (queryDataSet.isEmpty()) {
            throw new IllegalStateException("QueryData is empty and the request cannot be performed");
        }

        // When no query resolved to an entity, schema checks and time splitting are skipped. The
        // result carries only the requested field names.
        if (hasNoEntityResources(queryDataSet)) {
            return getEmptyDataset(queryDataSet);
        }
        // Queries whose entity has no resources in the window hold no records, so only the others are read.
        Set<ResourceQueryData> queriesWithResources = queryDataSet.stream()
                .filter(query -> query.getEntityResources().isPresent()).collect(Collectors.toSet());

        // Fields are checked against every schema before any storage is queried, so an unknown
        // field fails the whole request.
        Collection<DataAccessField> queryFieldsWithSchema = getRequiredSchemaFieldsOrThrow(queriesWithResources);
        log.debug("Fields to be extracted = {}", queryFieldsWithSchema);

        // The overall window runs from the earliest start to the latest end across all queries.
        Instant startTime = startTime(queriesWithResources);
        Instant endTime = endTime(queriesWithResources);

        // Either storage window may be absent, so zero, one or two datasets are built below.
        DataSourceTimeWindow dsTimeWindows = DataSourceTimeWindow.getTimeWindows(startTime, endTime);
        log.debug("HBase time window = {}, HDFS time window = {}", dsTimeWindows.getHbaseTimeWindow(),
                dsTimeWindows.getHdfsTimeWindow());

        Collection<Dataset<Row>> dataSet = new ArrayList<>();
        // Both storages get the same field collection, sorted by qualified name, so their columns
        // line up for the union below.
        dsTimeWindows.getHbaseTimeWindow().ifPresent(hbaseTimeWindow ->
                dataSet.add(getHBaseData(queriesWithResources, queryFieldsWithSchema, hbaseTimeWindow)));
        dsTimeWindows.getHdfsTimeWindow().ifPresent(hdfsTimeWindow ->
                dataSet.add(getHDFSData(queriesWithResources, queryFieldsWithSchema, hdfsTimeWindow)));

        // Spark's union matches columns by position. This relies on the identical column order
        // above. It throws only when neither storage window is present.
        return dataSet.stream().reduce(Dataset::union).orElseThrow(() ->
                new IllegalArgumentException("No Spark dataSet have been created providing the requested queryDataSet="
                        + queryDataSet));
    }

    private Dataset<Row> getEmptyDataset(Set<ResourceQueryData> queryData) {
        List<DataAccessField> fields = getAllFieldsFrom(queryData);
        // No resources and no timestamp field, so only the column layout from the requested fields
        // is produced.
        return hdfsService.getDataFor(new HdfsResourceBasedQuery(Collections.emptySet(), fields, null));
    }

    private Dataset<Row> getHDFSData(Set<ResourceQueryData> queryData, Collection<DataAccessField> requiredFields,
            TimeWindow hdfsTimeWindow) {

        // Queries that fall outside the HDFS window are dropped, and the rest are clipped to it.
        Set<ResourceQueryData> hdfsQueryData = getDataSourceQueryData(queryData, hdfsTimeWindow);

        ResourcesBasedQuery<URI> resourcesBasedQuery = getResourceBasedQuery(hdfsQueryData, requiredFields,
                internalQueryData -> {
                    return internalQueryData.getEntityResources().orElseThrow(() ->
                            ExceptionsFactory.createValueNotPresentException(EntityResourcesData.class,
                                    internalQueryData)).getResourcesData()
                            .getHdfsPaths();
                });

        // The timestamp field comes from whichever query the unclipped set yields first. It throws
        // if that query has no entity resources.
        String timestampField = ServiceUtils.getTimestampFieldName(queryData.iterator().next().getEntityResources()
                .orElseThrow(() -> ExceptionsFactory.createValueNotPresentException(EntityResourcesData.class,
                        queryData)).getSystemData().getTimeKeyDefinitions());

        HdfsResourceBasedQuery hdfsResourceBasedQuery = new HdfsResourceBasedQuery(resourcesBasedQuery.getResources(),
                resourcesBasedQuery.getFields(), timestampField);
        return hdfsService.getDataFor(hdfsResourceBasedQuery);
    }

    private Dataset<Row> getHBaseData(Set<ResourceQueryData> queryData, Collection<DataAccessField> requiredFields,
            TimeWindow hbaseTimeWindow) {
        Set<ResourceQueryData> hbaseQueryData = getDataSourceQueryData(queryData, hbaseTimeWindow);

        ResourcesBasedQuery<HbaseResource> hbaseResourceBasedQuery = getResourceBasedQuery(hbaseQueryData,
                requiredFields, internalQueryData -> {
                    ResourceData resourcesData = internalQueryData.getEntityResources().orElseThrow(() ->
                            ExceptionsFactory.createValueNotPresentException(EntityResourcesData.class,
                                    internalQueryData)).getResourcesData();

                    // One resource per table name, all sharing the resource's single namespace.
                    Set<HbaseResource> hbaseResources = new HashSet<>();

                    for (String tableName : resourcesData.getHbaseTableNames()) {
                        hbaseResources.add(new HbaseResource(tableName,
                                resourcesData.getHbaseNamespace()));
                    }

                    return hbaseResources;
                });

        return hbaseService.getDataFor(hbaseResourceBasedQuery);
    }

    private List<DataAccessField> getAllFieldsFrom(Set<ResourceQueryData> queryData) {
        List<DataAccessField> fields = new ArrayList<>();
        for (ResourceQueryData queryDatum : queryData) {
            fields.addAll(queryDatum.getFields());
        }
        return fields;
    }

    private boolean hasNoEntityResources(Set<ResourceQueryData> queryData) {
        return queryData.stream().noneMatch(query -> query.getEntityResources().isPresent());
    }

    private Instant endTime(Set<ResourceQueryData> queryData) {
        return queryData.stream().map(ResourceQueryData::getEndTime).max(Instant::compareTo).orElseThrow(
                () -> new IllegalArgumentException("EndTime is not set for the requested NXCALS DataAccess query"));
    }

    private Instant startTime(Set<ResourceQueryData> queryData) {
        return queryData.stream().map(ResourceQueryData::getStartTime).min(Instant::compareTo).orElseThrow(
                () -> new IllegalArgumentException("StartTime is not set for the requested NXCALS DataAccess query"));
    }

    /**
     * Resources could be either HDFS paths or HBASE tables
     * Convert set of ResourceQueryData into a single InternalQuery
     * ResourceQueryData are grouped per partition, schema and column mappings, one ResourceQuery per group
     *
     * @param queryData        set if ResourceQueryData. Each one consists of entityData and time range
     * @param fields           fields requested in the query
     * @param resourcesMapper  lambda used for obtaining resources for query
     * @param <T>              could be a URI (for HDFS) or HbaseResource (for HBASE)
     * @return internal query than will be later executed against spark
     */
    private <T> ResourcesBasedQuery<T> getResourceBasedQuery(Set<ResourceQueryData> queryData,
            Collection<DataAccessField> fields, Function<ResourceQueryData, Set<T>> resourcesMapper) {
        // One ResourceQuery per group. Entity ids and resources within a group
        // are merged.
        Set<ResourceQuery<T>> resourceQueries = new HashSet<>();

        Collection<List<ResourceQueryData>> queriesPerResource = getQueriesPerResource(queryData, fields);
        for (List<ResourceQueryData> value : queriesPerResource) {
            // Sentinels replaced by the first element. Groups are never empty because they are
            // created only when a query is added.
            Instant startDate = Instant.MAX;
            Instant endDate = Instant.MIN;
            Set<T> resources = new HashSet<>();
            Set<Long> entityIds = new HashSet<>();

            // Every query of a group has the same column mappings, its variable name included.
            Map<String, String> columns = getColumnMappingsFor(fields, value.get(0));

            for (ResourceQueryData resourceQueryData : value) {
                if (startDate.isAfter(resourceQueryData.getStartTime())) {
                    startDate = resourceQueryData.getStartTime();
                }

                if (endDate.isBefore(resourceQueryData.getEndTime())) {
                    endDate = resourceQueryData.getEndTime();
                }

                resources.addAll(resourcesMapper.apply(resourceQueryData));
                entityIds.add(resourceQueryData.getEntityResources().orElseThrow(() ->
                        ExceptionsFactory.createValueNotPresentException(EntityResourcesData.class,
                                resourceQueryData)).getId());
            }

            // The group spans its earliest start to its latest end, in nanoseconds, even if the
            // individual windows have gaps.
            resourceQueries.add(new ResourceQuery<>(resources, entityIds, columns, TimeUtils.getNanosFromInstant(startDate),
                    TimeUtils.getNanosFromInstant(endDate)));
        }

        return new ResourcesBasedQuery<>(resourceQueries, fields);
    }

    private Collection<List<ResourceQueryData>> getQueriesPerResource(Set<ResourceQueryData> queryDataset,
            Collection<DataAccessField> fields) {
        Map<String, List<ResourceQueryData>> queryByResources = new HashMap<>();
        for (ResourceQueryData queryData : queryDataset) {
            EntityResourcesData entityData = queryData.getEntityResources().orElseThrow(() ->
                    ExceptionsFactory.createValueNotPresentException(EntityResourcesData.class, queryData));

            // The grouping key is partition id, schema id and the query's column mappings. Entities
            // sharing all three end up in one query.
            String key = entityData.getPartitionData().getId() + "/" +
                    entityData.getSchemaData().getId() + "/" + getColumnMappingsFor(fields, queryData);

            queryByResources.compute(key, (k, v) -> {
                if (v == null) {
                    v = new ArrayList<>();
                }
                v.add(queryData);
                return v;
            });
        }
        // The group order follows the HashMap and is not defined.
        return queryByResources.values();
    }

    private Set<ResourceQueryData> getDataSourceQueryData(Set<ResourceQueryData> queryData, TimeWindow timeWindow) {
        // Clipped queries whose start lies after their end are dropped. Start equal to end is
        // kept.
        return queryData.stream()
                .map(query -> limitTo(query, timeWindow))
                .filter(q -> q.getStartTime().compareTo(q.getEndTime()) <= 0)
                .collect(Collectors.toSet());
    }


    private ResourceQueryData limitTo(ResourceQueryData query, TimeWindow timeWindow) {
        TimeWindow newTimeWindow = TimeWindow.between(query.getStartTime(), query.getEndTime())
                .intersect(timeWindow);
        // The same instance is returned when the window does not cut the query.
        if (newTimeWindow.getStartTime().equals(query.getStartTime()) &&
                newTimeWindow.getEndTime().equals(query.getEndTime())) {
            return query;
        } else {
            // Entity, fields and variable name are carried over unchanged. Only the times change.
            return new ResourceQueryData(query.getEntityResources(), newTimeWindow.getStartTime(),
                    newTimeWindow.getEndTime(), query.getFields(), query.getVariableName());
        }
    }

    /**
     * Internal method to find common set of schema fields for given set of entity schemas.
     *
     * @param entityQueries collection of queries for a single entity (Entity, ID , Variable etc)
     * @return collection of the schema fields requested in the query.
     *
     * @throws IllegalArgumentException in case provided set of schemas is empty or one of fields could not be found
     * on one of the Entities
     */
    private Collection<DataAccessField> getRequiredSchemaFieldsOrThrow(Set<ResourceQueryData> entityQueries) {
        // Queries without entity resources contribute no schema. Equal schemas collapse into one
        // set entry.
        Set<SchemaData> schemas = entityQueries.stream()
                .map(q -> q.getEntityResources().orElse(null))
                .filter(Objects::nonNull)
                .distinct()
                .map(EntityResourcesData::getSchemaData)
                .collect(Collectors.toSet());

        Set<DataAccessField> fields = entityQueries.stream().flatMap(t -> t.getFields().stream())
                .collect(Collectors.toSet());
        // On a promotion failure, the message is extended with every query's time window,
        // separated by "; ", and the same exception type is kept.
        try {
            return getRequiredSchemaFields(schemas, fields);
        } catch (IncompatibleSchemaPromotionException exception) {
            //Amend message eagerly - done only if an exception is thrown
            StringJoiner joiner = new StringJoiner("; ",
                    ". Please extract separate datasets for time windows : ", "");
            for (ResourceQueryData queryData : entityQueries) {
                joiner.add(queryData.getStartTime() + " - " + queryData.getEndTime());
            }
            throw new IncompatibleSchemaPromotionException(exception.getMessage() + joiner.toString(), exception);
        }
    }

    /**
     * Method to find common set of schema fields for given set of entity schemas.
     *
     * @param schemas collection of schemas
     * @param fields  collection of fields required to extract from given collection of schemas
     * @return Collection of fields merged from requested to be extracted and schema definition
     * @throws IllegalArgumentException in case one of fields is missing from all schemas
     * @throws IncompatibleSchemaPromotionException if one of field types is not primitive and cannot be promoted
     */
    public Collection<DataAccessField> getRequiredSchemaFields(Set<SchemaData> schemas, Set<DataAccessField> fields) {
        // Reached when none of the queries has entity resources.
        if (schemas.isEmpty()) {
            throw new IllegalArgumentException(
                    "There is no schema present for the requested entity! Please contact the Logging support!");
        } else {
            log.debug("Check existence of the requested fields and type compatibility!");
            // Names are made legal first because schema field names are matched against the legal
            // form.
            Set<DataAccessField> legalFields = convertFieldNamesToLegal(fields);
            Map<String, Set<Schema>> fieldSchemas = getFieldSchemas(schemas, legalFields);
            Set<DataAccessField> promotedFields = legalFields.stream().map(f -> {
                // This is null when no schema has the field. The check below and the enrichment
                // must handle that.
                Set<Schema> fieldSchemasForCurrentField = fieldSchemas.get(f.getQualifiedName());
                // Runs before enrichment so a field missing only from the latest schema gets the
                // specific message instead of the generic one.
                checkIfExpandedFieldTarget(f, fieldSchemasForCurrentField, schemas);
                return FieldTypeResolver.INSTANCE.enrichFieldWithSchema(f, fieldSchemasForCurrentField);
            }).collect(Collectors.toSet());
            log.debug("Return verified set of requested fields");
            // Any requested field that did not come back from enrichment is reported by name.
            verifyNoneMissing(legalFields, promotedFields);
            return sortFieldsByQualifiedName(promotedFields);
        }
    }

    private void checkIfExpandedFieldTarget(DataAccessField field, Set<Schema> fieldSchemasForCurrentField,
            Set<SchemaData> schemas) {
        if (!CollectionUtils.isEmpty(fieldSchemasForCurrentField)) return;
        String fieldName = field.getFieldName();
        Matcher matcher = EXPANDED_FIELD_PATTERN.matcher(fieldName);
        if (matcher.matches()) {
            String notExpandedName = matcher.group(1); // Group 1, exclude latest 3 groups
            boolean notExpandedSchemaPresent = schemas.stream()
                    .flatMap(sd -> new Schema.Parser().parse(sd.getSchemaJson()).getFields().stream())
                    .anyMatch(fieldFromSchema -> notExpandedName.equals(fieldFromSchema.name()));
            if (notExpandedSchemaPresent) {
                throw new IllegalArgumentException(
                        String.format(EXPANDED_FIELD_TARGET_ERROR_MESSAGE_FORMAT, fieldName));
            }
        }
    }

    static void verifyNoneMissing(Set<DataAccessField> requested, Set<DataAccessField> present) {
        Sets.SetView<DataAccessField> missing = Sets.difference(requested, present);
        if (!missing.isEmpty()) {

            throw new IllegalArgumentException(
                    String.format("Field(s) %s is(are) not present in any schema for the requested entity and "
                            + "time window!", missing.toString()));
        }
    }

    private Collection<DataAccessField> sortFieldsByQualifiedName(Collection<DataAccessField> promotedFields) {
        return promotedFields.stream()
                .sorted(Comparator.comparing(DataAccessField::getQualifiedName))
                .collect(Collectors.toList());
    }

    private Map<String, Set<Schema>> getFieldSchemas(Set<SchemaData> schemas, Set<DataAccessField> fields) {
        // Collectors.toMap throws IllegalStateException if two requested fields share a field
        // name.
        Map<String, DataAccessField> nameToField = fields.stream()
                .collect(Collectors.toMap(DataAccessField::getFieldName, Function.identity()));
        return schemas.stream()
                .flatMap(sd -> new Schema.Parser().parse(sd.getSchemaJson()).getFields().stream())
                .filter(field -> nameToField.containsKey(field.name()))
                .collect(Collectors.groupingBy(
                        field -> nameToField.get(field.name()).getQualifiedName(),
                        Collectors.mapping(Schema.Field::schema, Collectors.toSet())));
    }

    /**
     * Converts requested field names to legal fields.
     *
     * @param fields fields requested by the client
     * @return requested fields with names sanitized
     */
    private Set<DataAccessField> convertFieldNamesToLegal(Set<DataAccessField> fields) {
        return fields.stream().map(sanitizeField).collect(Collectors.toSet());
    }

    /**
     * It could be a simple generation of a sequence of columns
     * Or for System fields return string data with variable name,
     * or element in projections is configured
     *
     * @param fields     request fields
     * @param queryData specific query data for resource
     * @return all columns required for execution
     */
    private Map<String, String> getColumnMappingsFor(Collection<DataAccessField> fields, ResourceQueryData queryData) {
        // A TreeMap keeps the mappings ordered by qualified name. A repeated qualified name
        // overwrites the earlier column.
        Map<String, String> fieldNameToColumn = new TreeMap<>();
        for (DataAccessField field : fields) {
            Optional<Column> column = getColumn(field, queryData);
            column.ifPresent(c -> {
                fieldNameToColumn.put(field.getQualifiedName(), c.toString());
            });
        }

        return fieldNameToColumn;
    }

    private Optional<Column> getColumn(DataAccessField field, ResourceQueryData queryData) {
        // The variable-name system field becomes a constant string of this query's variable name
        // instead of a stored column.
        if (field.getFieldName().equals(SystemFields.NXC_EXTR_VARIABLE_NAME.getValue())
                && queryData.getVariableName().isPresent()) {
            return createSparkColumn(field,
                    convertToStringDataValue(queryData.getVariableName().orElseThrow(AssertionError::new)));
        }

        // A field this query requested by name, compared in its legal form, is read directly.
        if (queryData.getFields().stream()
                .anyMatch(f -> sanitizeField.apply(f).getFieldName().equals(field.getFieldName()))) {
            return createSparkColumn(field, field.getFieldName());
        } else if (queryData.getFields().stream().noneMatch(f -> f.hasAlias() && f.getAlias().equals(field.getAlias()))) {
            return createSparkColumn(field, convertToStringDataValue(null));
        }
        return Optional.empty();
    }

    private String convertToStringDataValue(String value) {
        // The value is wrapped in double quotes. Null yields the bare word null.
        return value == null ? "null" : "\"" + value + "\"";
    }

    /**
     * It builds a spark column from a name or expression,
     * cast to the field data type and aliased with the field qualified name.
     *
     * @param field {DataAccessField} instance of a field requested
     * @param name  column name or expression
     * @return Spark Column instance with resolved name and required cast
     */
    private Optional<Column> createSparkColumn(DataAccessField field, String name) {
        // The cast fixes the type to the promoted schema type. The alias restores the client's
        // original, unsanitized name.
        return Optional.of(new Column(name)
                .cast(field.getDataType())
                .alias(desanitizeIfNeeded(field.getQualifiedName())));
    }

    static String desanitizeIfNeeded(String name) {
        if (IllegalCharacterConverter.isEncoded(name)) {
            return IllegalCharacterConverter.get().convertFromLegal(name);
        } else {
            return name;
        }
    }

    /**
     * A legal name returns the same instance. Otherwise a copy is built with the legal name,
     * keeping data type, schema and alias.
     */
    private UnaryOperator<DataAccessField> sanitizeField = field -> {
        String fieldName = field.getFieldName();
        if (IllegalCharacterConverter.isLegal(fieldName)) {
            return field;
        }
        String sanitizedFieldName = IllegalCharacterConverter.get().convertToLegal(fieldName);

        return new DataAccessFieldBuilder(sanitizedFieldName)
                .dataType(field.getDataType())
                .fieldSchema(field.getFieldSchema())
                .alias(field.getAlias())
                .build();
    };

}
