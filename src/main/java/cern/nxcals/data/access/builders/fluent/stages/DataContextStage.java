package cern.nxcals.data.access.builders.fluent.stages;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Extends EntityStage so a query can finish straight after its time is set. Each method returns
 * this same stage, so calls can be chained and repeated.
 */
public interface DataContextStage<T> extends EntityStage<T> {
    /**
     * Will add a field to the search resultant schema
     *
     * @param fields fields to add
     */
    DataContextStage<T> fields(String...fields);

    /**
     * Will add the given fields to the search resultant schema
     *
     * @param fields fields to add
     */
    DataContextStage<T> fields(Collection<String> fields);

    /**
     * Will set aliases for fields, keyed by alias name
     *
     * @param aliases field names per alias
     */
    DataContextStage<T> fieldAliases(Map<String, List<String>> aliases);
}
