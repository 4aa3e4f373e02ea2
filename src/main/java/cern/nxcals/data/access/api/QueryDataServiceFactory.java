/*
 * Builds the query service from one registry metadata service, created from the system property
 * and passed for all three service parameters.
 */
package cern.nxcals.data.access.api;

import cern.nxcals.service.client.api.internal.RegistryMetadataService;

public final class QueryDataServiceFactory {

    private QueryDataServiceFactory() {
    }

    public static QueryDataService createDataService() {
        RegistryMetadataService metadataService = RegistryMetadataService.fromSystemProperty();
        return new QueryDataServiceImpl(metadataService, metadataService, metadataService);
    }
}
