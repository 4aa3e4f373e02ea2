/*
 * Builds the public service over an HBase reader and an HDFS reader that share the given Spark
 * session.
 */
package cern.nxcals.data.access.api;

import org.apache.spark.sql.SparkSession;

public final class DataAccessServiceFactory {

    private DataAccessServiceFactory() {
    }

    public static DataAccessService createDataAccessService(SparkSession session) {
        return new DataAccessServiceImpl(new HbaseDataAccessService(session), new HdfsDataAccessService(session));
    }
}
