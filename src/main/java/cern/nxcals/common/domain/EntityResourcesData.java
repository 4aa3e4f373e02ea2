package cern.nxcals.common.domain;

import lombok.Value;

/**
 * An entity under one of its schemas, with the resources that hold its records.
 */
@Value
public class EntityResourcesData {
    long id;
    SystemData systemData;
    PartitionData partitionData;
    SchemaData schemaData;
    ResourceData resourcesData;
}
