package cern.nxcals.common.domain;

import lombok.Value;

/**
 * A system, with its entity key and time key definitions, each an Avro record schema as JSON text.
 */
@Value
public class SystemData {
    long id;
    String name;
    String entityKeyDefinitions;
    String timeKeyDefinitions;
}
