package cern.nxcals.data.access.builders.fluent.stages;

/**
 * Base of every stage that can end the query. T stays fixed along the whole chain.
 */
public interface EntityStage<T> {
    /**
     * Executes a query and produces an entity result
     *
     * @return the resulting entity of type T
     */
    T entity();
}
