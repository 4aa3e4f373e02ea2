/*
 * Holds one resolved read request: the resources of type T to scan, the entity ids they cover, a
 * map from field name to the column expression that selects it, and a start and end time.
 * getColumns and getColumnsAsArray expose the map's values in its own iteration order. The
 * constructor stores each collection as given, so later changes to them show through the getters.
 */
package cern.nxcals.data.access.api;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class ResourceQuery<T> {
    /**
     * Passing a zero-length array to toArray makes it allocate a String array of the right size.
     */
    private static final String[] EMPTY_ARRAY = new String[0];

    private final Set<T> resources;

    private final Set<Long> entityIds;

    private final Map<String, String> fieldNameToColumnExpression;

    private final long startTime;

    private final long endTime;

    public String[] getColumnsAsArray() {
        return fieldNameToColumnExpression.values().toArray(EMPTY_ARRAY);
    }

    public Collection<String> getColumns() {
        return fieldNameToColumnExpression.values();
    }

    public Set<T> getResources() {
        return resources;
    }

    public Set<Long> getEntityIds() {
        return entityIds;
    }

    public Map<String, String> getFieldNameToColumnExpression() {
        return fieldNameToColumnExpression;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public ResourceQuery(Set<T> resources, Set<Long> entityIds, Map<String, String> fieldNameToColumnExpression,
                         long startTime, long endTime) {
        this.resources = resources;
        this.entityIds = entityIds;
        this.fieldNameToColumnExpression = fieldNameToColumnExpression;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
