/*
 * A test makes one Fixture per temporary folder, declares entities, variables and records with
 * chained calls, then calls save. Until save, the declarations only build up in the instance's
 * lists and maps. save writes the registry JSON, points the nxcals.registry property at it, writes
 * one Parquet folder per schema and puts the HBase records. Every fixture in the JVM shares one
 * Spark session, but each gets its own HBase namespace from a counter, so fixtures do not see each
 * other's HBase records.
 */
package cern.nxcals.data.access;

import cern.nxcals.common.utils.IllegalCharacterConverter;
import cern.nxcals.common.utils.TimeUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.avro.SchemaConverters;
import org.apache.spark.sql.types.StructType;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Writes a registry, Parquet files and HBase records into a test's folder, as the storing side would.
 * System "SYS" has entity keys device and property and time key {@link #TIMESTAMP}.
 */
public final class Fixture {
    public static final String SYSTEM = "SYS";
    public static final String TIMESTAMP = "__record_timestamp__";
    /**
     * NOW is fixed when the class loads. OLD, three days back, falls before the one-day HBase
     * boundary, and RECENT, two hours back, falls after it.
     */
    public static final Instant NOW = Instant.now();
    public static final Instant OLD = NOW.minus(Duration.ofDays(3));
    public static final Instant RECENT = NOW.minus(Duration.ofHours(2));
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final AtomicInteger FIXTURES = new AtomicInteger();
    private static SparkSession session;

    private final Path dir;
    /**
     * Numbered in creation order, e.g. "test1", then "test2".
     */
    private final String namespace = "test" + FIXTURES.incrementAndGet();
    private final List<Map<String, Object>> entities = new ArrayList<>();
    private final List<Map<String, Object>> variables = new ArrayList<>();
    private final Map<Long, Schema> schemas = new HashMap<>();
    private final Map<Long, List<Row>> parquetRows = new HashMap<>();
    private final Map<Long, List<Put>> hbasePuts = new HashMap<>();

    public Fixture(Path dir) {
        this.dir = dir;
    }

    public static synchronized SparkSession session() {
        if (session == null) {
            // Kept small for local tests: no web UI and one shuffle partition.
            session = SparkSession.builder().master("local[1]").config("spark.ui.enabled", false)
                    .config("spark.sql.shuffle.partitions", 1).getOrCreate();
            session.sparkContext().setLogLevel("WARN");
        }
        return session;
    }

    /**
     * An entity under one schema, valid in [from, to) (null = open); fieldTypes: name, Avro type, ...
     */
    public Fixture entity(long id, long schemaId, String device, String property, Instant from, Instant to,
            String... fieldTypes) {
        // Every schema starts with the entity id and the timestamp, both long. The caller's fields
        // follow from position 2 on, which record() relies on.
        List<Map<String, Object>> fields = new ArrayList<>(List.of(field("nxc_entity_id", "long"),
                field(TIMESTAMP, "long")));
        // Arguments come as name-type pairs, so an odd count leaves the last name without a type
        // and fails.
        for (int i = 0; i < fieldTypes.length; i += 2) {
            // Names Avro rejects are stored encoded, e.g. "a.b" as "__nxc_enc__a_002Eb".
            fields.add(field(stored(fieldTypes[i]), fieldTypes[i + 1]));
        }
        Map<String, Object> schema = Map.of("type", "record", "name", "R", "fields", fields);
        // A later entity with the same schema id replaces this parsed schema.
        schemas.put(schemaId, new Schema.Parser().parse(write(schema)));
        // Map.of rejects null values, so the optional bounds are put into a HashMap afterwards.
        Map<String, Object> entity = new HashMap<>(Map.of("id", id, "systemId", 1, "partitionId", 1,
                "schemaId", schemaId, "schema", schema, "keyValues", Map.of("device", device, "property", property),
                "hdfsPaths", List.of(path(schemaId)), "hbaseNamespace", namespace,
                "hbaseTableNames", List.of("s" + schemaId)));
        // Written as ISO-8601 text through Instant.toString, or null for an open bound.
        entity.put("validFrom", from == null ? null : from.toString());
        entity.put("validTo", to == null ? null : to.toString());
        entities.add(entity);
        return this;
    }

    public Fixture entity(long id, long schemaId, String device, String property, String... fieldTypes) {
        return entity(id, schemaId, device, property, null, null, fieldTypes);
    }

    public Fixture variable(String name, long entityId, String fieldName, Instant from, Instant to) {
        // Same reason as in entity(): the field name may be null, which Map.of would reject.
        Map<String, Object> config = new HashMap<>(Map.of("entityId", entityId));
        config.put("fieldName", fieldName);
        config.put("validFrom", from == null ? null : from.toString());
        config.put("validTo", to == null ? null : to.toString());
        // Each call adds a separate variable with one config, even for a name already added.
        variables.add(Map.of("name", name, "system", SYSTEM, "configs", List.of(config)));
        return this;
    }

    /**
     * A record stored as Parquet; values follow the schema's own fields.
     */
    public Fixture parquet(long entityId, long schemaId, Instant time, Object... values) {
        // Values go into the row in record() insertion order: id, timestamp, then the schema's own
        // fields. The schema must already be declared through entity().
        parquetRows.computeIfAbsent(schemaId, id -> new ArrayList<>()).add(RowFactory.create(
                record(entityId, schemaId, time, values).values().toArray()));
        return this;
    }

    /**
     * A record put into HBase; values follow the schema's own fields.
     */
    public Fixture hbase(long entityId, long schemaId, Instant time, Object... values) {
        // Same key and cell layout that the HBase reader scans: 8-byte entity id and 8-byte nanos,
        // with the JSON record in d:r.
        hbasePuts.computeIfAbsent(schemaId, id -> new ArrayList<>()).add(new Put(Bytes.add(Bytes.toBytes(entityId),
                Bytes.toBytes(TimeUtils.getNanosFromInstant(time)))).addColumn(Bytes.toBytes("d"),
                Bytes.toBytes("r"), Bytes.toBytes(write(record(entityId, schemaId, time, values)))));
        return this;
    }

    public Fixture save() throws IOException {
        Path registry = dir.resolve("registry.json");
        // The time key has a single field, which is the one read as the timestamp.
        Map<String, Object> timeKey = Map.of("type", "record", "name", "T", "fields", List.of(field(TIMESTAMP, "long")));
        Map<String, Object> entityKey = Map.of("type", "record", "name", "K", "fields",
                List.of(field("device", "string"), field("property", "string")));
        JSON.writeValue(registry.toFile(), Map.of("systems", List.of(Map.of("id", 1, "name", SYSTEM,
                "entityKeyDefinitions", entityKey, "timeKeyDefinitions", timeKey)), "entities", entities,
                "variables", variables));
        // Set only after the file is written. The property is JVM-wide, so the last fixture saved
        // decides which registry the queries read.
        System.setProperty("nxcals.registry", registry.toString());
        // Every declared schema gets a folder, even one with no rows, so its HDFS path exists with
        // the schema's columns.
        for (Map.Entry<Long, Schema> schema : schemas.entrySet()) {
            // An Avro record converts to a Spark struct, hence the cast.
            session().createDataFrame(parquetRows.getOrDefault(schema.getKey(), List.of()),
                    (StructType) SchemaConverters.toSqlType(schema.getValue()).dataType())
                    .write().parquet(path(schema.getKey()));
        }
        try (Connection connection = ConnectionFactory.createConnection(HBaseConfiguration.create())) {
            for (Map.Entry<Long, List<Put>> puts : hbasePuts.entrySet()) {
                // Table "s" + schema id in this fixture's namespace, the name given to each
                // entity's hbaseTableNames.
                try (Table table = connection.getTable(TableName.valueOf(namespace, "s" + puts.getKey()))) {
                    for (Put put : puts.getValue()) {
                        table.put(put);
                    }
                }
            }
        }
        return this;
    }

    /**
     * Each row as its columns' values joined by ',', in the given column order, sorted.
     */
    public static List<String> rows(Dataset<Row> dataset, String... columns) {
        // Collects to the driver and sorts, so tests can compare without caring about row order.
        // Example: columns ("a", "b") on a row (1, null) give "1,null".
        return dataset.collectAsList().stream()
                .map(row -> Arrays.stream(columns).map(column -> String.valueOf(row.get(row.fieldIndex(column))))
                        .collect(Collectors.joining(",")))
                .sorted().collect(Collectors.toList());
    }

    public static long nanos(Instant time) {
        return TimeUtils.getNanosFromInstant(time);
    }

    private String path(long schemaId) {
        // Resolves to <dir>/hdfs/<schemaId>.
        return dir.resolve("hdfs").resolve(String.valueOf(schemaId)).toString();
    }

    private Map<String, Object> record(long entityId, long schemaId, Instant time, Object... values) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("nxc_entity_id", entityId);
        record.put(TIMESTAMP, nanos(time));
        // The caller's values map to schema fields from index 2 on, so there must be no more
        // values than the schema's own fields.
        List<Schema.Field> fields = schemas.get(schemaId).getFields();
        for (int i = 0; i < values.length; i++) {
            record.put(fields.get(i + 2).name(), values[i]);
        }
        return record;
    }

    private static String stored(String name) {
        // Legal names are kept as they are.
        return IllegalCharacterConverter.isLegal(name) ? name : IllegalCharacterConverter.get().convertToLegal(name);
    }

    private static Map<String, Object> field(String name, Object type) {
        return Map.of("name", name, "type", type);
    }

    private static String write(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (IOException exception) {
            // Wraps the checked exception so write() can be used inside expressions.
            throw new IllegalStateException(exception);
        }
    }
}
