/*
 * For each query it builds a Spark struct from the query's fields. It then scans every resource
 * group's tables for each entity's key range and parses the JSON cells into columns. Each group is
 * projected to its own columns and the groups are unioned. One HBase connection is opened and
 * closed per call, and the records are gathered into memory on the driver first. A query with no
 * groups yields the HDFS reader's empty dataset, so both readers give the same shape.
 */
package cern.nxcals.data.access.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.StructType;

import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.from_json;

/**
 * Reads the recent records from HBase. Row key: the entity id, then the record's timestamp in nanoseconds,
 * each an 8-byte big-endian long. The record is one cell, family 'd', qualifier 'r', holding it as JSON.
 */
class HbaseDataAccessService implements InternalDataAccessService<ResourcesBasedQuery<HbaseResource>> {
    private static final byte[] FAMILY = Bytes.toBytes("d");
    private static final byte[] QUALIFIER = Bytes.toBytes("r");

    private final SparkSession session;
    /**
     * Built once from the HBase defaults and the resources on the classpath; each call opens its
     * own connection from it.
     */
    private final Configuration configuration = HBaseConfiguration.create();

    HbaseDataAccessService(SparkSession session) {
        this.session = session;
    }

    @Override
    public Dataset<Row> getDataFor(ResourcesBasedQuery<HbaseResource> query) {
        // Uses the plain field names, which are the JSON keys of the stored records. from_json
        // drops keys not in the struct and sets missing ones to null.
        StructType recordType = new StructType();
        for (DataAccessField field : query.getFields()) {
            recordType = recordType.add(field.getFieldName(), field.getDataType());
        }
        List<Dataset<Row>> parts = new ArrayList<>();
        // The connection can close right after the loop because every part is built from a list
        // already read into memory.
        try (Connection connection = ConnectionFactory.createConnection(configuration)) {
            for (ResourceQuery<HbaseResource> resourceQuery : query.getResources()) {
                // A String dataset has one column named "value", which holds the JSON text.
                parts.add(session.createDataset(readRecords(connection, resourceQuery), Encoders.STRING())
                        .select(from_json(col("value"), recordType).as("record"))
                        .select("record.*")
                        .selectExpr(resourceQuery.getColumnsAsArray()));
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        // Dataset.union matches columns by position, so every group's projection must list the
        // same columns in the same order.
        return parts.stream().reduce(Dataset::union)
                .orElseGet(() -> HdfsDataAccessService.emptyDataset(session, query.getFields()));
    }

    private List<String> readRecords(Connection connection, ResourceQuery<HbaseResource> resourceQuery)
            throws IOException {
        // Entities of one group may share a table: each table is scanned once per entity.
        Set<TableName> tableNames = resourceQuery.getResources().stream()
                .map(resource -> TableName.valueOf(resource.getNamespace(), resource.getTableName()))
                .collect(Collectors.toSet());
        List<String> records = new ArrayList<>();
        for (TableName tableName : tableNames) {
            try (Table table = connection.getTable(tableName)) {
                for (long entityId : resourceQuery.getEntityIds()) {
                    // Keys sort by entity, then by time, for non-negative values. Example: entity
                    // 10 over [t1, t2] scans from key 10|t1 up to 10|t2, and the stop row is
                    // inclusive so a record at t2 is read, as the HDFS filter reads it.
                    Scan scan = new Scan().withStartRow(rowKey(entityId, resourceQuery.getStartTime()))
                            .withStopRow(rowKey(entityId, resourceQuery.getEndTime()), true);
                    try (ResultScanner scanner = table.getScanner(scan)) {
                        for (Result result : scanner) {
                            records.add(Bytes.toString(result.getValue(FAMILY, QUALIFIER)));
                        }
                    }
                }
            }
        }
        return records;
    }

    private static byte[] rowKey(long entityId, long timestampNanos) {
        // 16 bytes: entity id, then timestamp.
        return Bytes.add(Bytes.toBytes(entityId), Bytes.toBytes(timestampNanos));
    }
}
