package cern.nxcals.data.access.builders.fluent.stages;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Terminal stage of the fluent chain: the result is available as a Spark dataset or, through the
 * inherited method, as an entity.
 */
public interface BuildStage<T> extends EntityStage<T> {

    /**
     * Builds data {@link Dataset} to be used further for searching based on provided DataQueries.
     *
     * @return {@link Dataset} to user
     **/
    Dataset<Row> buildDataset();
}
