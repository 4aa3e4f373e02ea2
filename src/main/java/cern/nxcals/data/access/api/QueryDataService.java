package cern.nxcals.data.access.api;

import java.util.Map;
import java.util.Set;

/**
 * Interface for services extracting metadata information
 * required to execute Data Access queries.
 *
 */
public interface QueryDataService {

    /**
     * Responsible for loading set of QueryData
     * matching the given criteria.
     *
     * @param  criteria map containing criteria
     * @return set of QueryData.
     */
    Set<ResourceQueryData> loadQueryData(Map<String, String> criteria);

}
