package cern.nxcals.common.domain;

import java.time.Instant;

import lombok.Value;

/**
 * Points a variable at an entity's field (a null field name stands for every field) for a validity window
 * whose null bounds are open.
 */
@Value
public class VariableConfigData {
    long entityId;
    String fieldName;
    Instant validFromStamp;
    Instant validToStamp;
}
