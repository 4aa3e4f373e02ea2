/*
 * An immutable Lombok value that holds only a partition's id.
 */
package cern.nxcals.common.domain;

import lombok.Value;

@Value
public class PartitionData {
    long id;
}
