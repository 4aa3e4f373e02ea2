/*
 * Stand-in: the client interface of the metadata service, which this project cannot reach here. Only the
 * member that the data access calls.
 */
package cern.nxcals.service.client.api.internal;

import cern.nxcals.common.domain.SystemData;

public interface InternalSystemService {

    /**
     * @return the system, or null when none has that name
     */
    SystemData findByName(String systemName);
}
