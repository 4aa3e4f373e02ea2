package cern.nxcals.data.access.api;

import java.util.Set;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Creates a Dataset<Row> for the queries specified in the given Set<ResourceQueryData>.
 */
public interface DataAccessService {

    /**
     * Builds a single Dataset covering every query in the set.
     */
    Dataset<Row> createDataSetFor(Set<ResourceQueryData> conditions);

}
