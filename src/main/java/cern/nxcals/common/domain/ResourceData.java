package cern.nxcals.common.domain;

import java.net.URI;
import java.util.Set;

import lombok.Value;

/**
 * Where an entity's records lie: HDFS paths (older data) and HBase tables of one namespace (recent data).
 */
@Value
public class ResourceData {
    Set<URI> hdfsPaths;
    Set<String> hbaseTableNames;
    String hbaseNamespace;
}
