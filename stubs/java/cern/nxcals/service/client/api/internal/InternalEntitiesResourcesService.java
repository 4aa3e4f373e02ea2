/*
 * Stand-in: the client interface of the metadata service, which this project cannot reach here. Only the
 * members that the data access calls.
 */
package cern.nxcals.service.client.api.internal;

import cern.nxcals.common.domain.EntityResourcesData;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface InternalEntitiesResourcesService {

    /**
     * @param keyValues maps of entity key to LIKE pattern; an entity matches a map when each of its keys matches
     * @return every entity, under each schema it had in the window, that matches one of the maps
     */
    Set<EntityResourcesData> findBySystemIdKeyValuesLikeAndTimeWindow(long systemId,
            Collection<Map<String, Object>> keyValues, long startNanos, long endNanos);

    /**
     * @return the entity under each schema it had in the window
     */
    Set<EntityResourcesData> findByEntityIdAndTimeWindow(long entityId, long startNanos, long endNanos);
}
