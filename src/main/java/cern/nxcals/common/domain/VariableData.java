/*
 * A variable's name with its set of entity-field configurations, as an immutable value.
 */
package cern.nxcals.common.domain;

import java.util.Set;

import lombok.Value;

@Value
public class VariableData {
    String variableName;
    Set<VariableConfigData> configData;
}
