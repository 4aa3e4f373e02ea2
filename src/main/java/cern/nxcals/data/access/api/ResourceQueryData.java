package cern.nxcals.data.access.api;

import cern.nxcals.common.domain.EntityResourcesData;

import java.time.Instant;
import java.util.Optional;
import java.util.Set;

import lombok.Value;

/**
 * One entity (or none, when nothing matched) with the window and fields to read, and the variable it is read
 * for, if any.
 */
@Value
public class ResourceQueryData {
    Optional<EntityResourcesData> entityResources;
    Instant startTime;
    Instant endTime;
    Set<DataAccessField> fields;
    Optional<String> variableName;
}
