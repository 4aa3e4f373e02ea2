package cern.nxcals.data.access.api;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Service responsible for extracting data for given query from underlying StorageType
 *
 * @param <T> query type, e.g. ResourcesBasedQuery for HBase or HdfsResourceBasedQuery for HDFS
 */
public interface InternalDataAccessService<T> {
    /**
     * HDFS callers may pass empty resources and a null timestamp field when there is nothing to
     * read.
     */
    Dataset<Row> getDataFor(T resourceBasedQuery);
}
