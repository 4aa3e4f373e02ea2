/*
 * Runs end to end on a local Spark session. For entity ids 10 and 20 it makes four records each:
 * two dated days back are kept in a list and later saved as Parquet, and two dated hours back go
 * straight into an HBase table. It then runs a device-property query, a key-value query and a
 * variable query from four days ago to now, and prints each result untruncated. Both stores are
 * written before any query runs, so the queries read everything seeded here.
 */
package cern.nxcals.data.access.example;

import cern.nxcals.common.utils.TimeUtils;
import cern.nxcals.data.access.builders.DevicePropertyQuery;
import cern.nxcals.data.access.builders.KeyValuesQuery;
import cern.nxcals.data.access.builders.VariableQuery;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Seeds the stand-ins as the storing side would (records older than the HBase boundary as Parquet, recent ones
 * through the HBase client), then runs one query of each kind over a window across the boundary.
 */
public final class Example {
    private static final String SYSTEM = "EXAMPLE";
    /**
     * Column order of every record: record() fills row positions in this order, and both the JSON
     * keys and the Parquet schema follow it.
     */
    private static final String[] FIELDS = {"nxc_entity_id", "__record_timestamp__", "voltage", "current"};

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        // The registry file is looked up through this property, so it is set before any query is
        // built.
        System.setProperty("nxcals.registry", "example/registry.json");
        SparkSession session = SparkSession.builder().master("local[1]").appName("example").getOrCreate();
        session.sparkContext().setLogLevel("WARN");

        // One reference time for all seeded records; the queries take their own "now" later, a
        // moment after this one.
        Instant now = Instant.now();
        List<Row> older = new ArrayList<>();
        try (Connection connection = ConnectionFactory.createConnection(HBaseConfiguration.create());
             Table table = connection.getTable(TableName.valueOf("example", "schema_1000"))) {
            for (long entityId : new long[] {10, 20}) {
                // Two and three days back lie before the one-day HBase period, so these rows go to
                // Parquet.
                for (int daysAgo = 3; daysAgo >= 2; daysAgo--) {
                    older.add(record(entityId, now.minus(Duration.ofDays(daysAgo)), daysAgo));
                }
                for (int hoursAgo = 2; hoursAgo >= 1; hoursAgo--) {
                    // One and two hours back lie inside the HBase period; the value is hoursAgo *
                    // 10, e.g. 20 for two hours back.
                    Row row = record(entityId, now.minus(Duration.ofHours(hoursAgo)), hoursAgo * 10);
                    Map<String, Object> json = new LinkedHashMap<>();
                    // The LinkedHashMap keeps the JSON keys in FIELDS order, each key matching the
                    // value at the same row position.
                    for (int i = 0; i < FIELDS.length; i++) {
                        json.put(FIELDS[i], row.get(i));
                    }
                    // Row key is the 8-byte entity id followed by the 8-byte timestamp in
                    // nanoseconds (row position 1), the layout that the HBase reader scans; the
                    // record itself is one JSON cell, d:r.
                    table.put(new Put(Bytes.add(Bytes.toBytes(entityId), Bytes.toBytes(row.getLong(1))))
                            .addColumn(Bytes.toBytes("d"), Bytes.toBytes("r"),
                                    Bytes.toBytes(new ObjectMapper().writeValueAsString(json))));
                }
            }
        }
        StructType schema = new StructType().add(FIELDS[0], DataTypes.LongType).add(FIELDS[1], DataTypes.LongType)
                .add(FIELDS[2], DataTypes.DoubleType).add(FIELDS[3], DataTypes.DoubleType);
        // Overwrite replaces any earlier run's files at the same path.
        session.createDataFrame(older, schema).write().mode(SaveMode.Overwrite).parquet("target/example/hdfs/1000");

        // Starting four days back makes the window cross the HBase boundary, so each query reads
        // both stores.
        Instant start = now.minus(Duration.ofDays(4));
        DevicePropertyQuery.builder(session).system(SYSTEM).startTime(start).endTime(now)
                .entity().device("DEV1").property("Acquisition")
                .buildDataset().show(false);
        // "DEV%" is a LIKE pattern, so any device starting with DEV matches.
        KeyValuesQuery.builder(session).system(SYSTEM).startTime(start).endTime(now)
                .entity().keyValueLike("device", "DEV%").keyValue("property", "Acquisition")
                .buildDataset().show(false);
        VariableQuery.builder(session).system(SYSTEM).startTime(start).endTime(now)
                .variable("DEV1:voltage").variable("DEV2:current")
                .buildDataset().show(false);
        session.stop();
    }

    /**
     * Example: entity 20 at three days back gives voltage 3 + 20/10.0 = 5.0 and current 3 * 2 +
     * 2.0 = 8.0.
     */
    private static Row record(long entityId, Instant time, double value) {
        return RowFactory.create(entityId, TimeUtils.getNanosFromInstant(time), value + entityId / 10.0,
                value * 2 + entityId / 10.0);
    }
}
