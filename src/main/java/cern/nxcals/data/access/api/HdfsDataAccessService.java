/*
 * Each resource group is read from its Parquet paths and filtered to its entity ids and to its
 * window on the query's timestamp field. It is then projected to its columns, and the groups are
 * unioned by position. emptyDataset serves any query with no groups, here and in the HBase reader.
 */
package cern.nxcals.data.access.api;

import cern.nxcals.common.SystemFields;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.StructType;

import static org.apache.spark.sql.functions.col;

/**
 * Reads the older records, stored as Parquet files under the HDFS paths of each query.
 */
class HdfsDataAccessService implements InternalDataAccessService<HdfsResourceBasedQuery> {
    private final SparkSession session;

    HdfsDataAccessService(SparkSession session) {
        this.session = session;
    }

    @Override
    public Dataset<Row> getDataFor(HdfsResourceBasedQuery query) {
        return query.getResources().stream()
                .map(resourceQuery -> read(resourceQuery, query.getTimestampField()))
                .reduce(Dataset::union)
                .orElseGet(() -> emptyDataset(session, query.getFields()));
    }

    private Dataset<Row> read(ResourceQuery<URI> resourceQuery, String timestampField) {
        String[] paths = resourceQuery.getResources().stream().map(URI::toString).toArray(String[]::new);
        // The window is in epoch nanoseconds and between() keeps both ends, e.g. [t1, t2] keeps
        // records stamped t1 and t2.
        return session.read().parquet(paths)
                .where(col(SystemFields.NXC_ENTITY_ID.getValue()).isin(resourceQuery.getEntityIds().toArray())
                        .and(col(timestampField).between(resourceQuery.getStartTime(), resourceQuery.getEndTime())))
                .selectExpr(resourceQuery.getColumnsAsArray());
    }

    /**
     * A dataset with no rows whose columns are the fields' qualified names and data types.
     */
    static Dataset<Row> emptyDataset(SparkSession session, Collection<DataAccessField> fields) {
        Map<String, DataAccessField> columns = new LinkedHashMap<>();
        // Keeps the first field for each qualified name, in order, so a name listed twice gives
        // one column.
        fields.forEach(field -> columns.putIfAbsent(field.getQualifiedName(), field));
        StructType schema = new StructType();
        for (DataAccessField field : columns.values()) {
            schema = schema.add(field.getQualifiedName(), field.getDataType());
        }
        // No rows, but the columns exist, so a union or select over the result still resolves.
        return session.createDataFrame(Collections.emptyList(), schema);
    }
}
