package cern.nxcals.data.access.api;

import java.net.URI;
import java.util.Collection;
import java.util.Set;

/**
 * A query of HDFS paths, which also names the field that holds each record's timestamp.
 */
class HdfsResourceBasedQuery extends ResourcesBasedQuery<URI> {

    private final String timestampField;

    HdfsResourceBasedQuery(Set<ResourceQuery<URI>> resources, Collection<DataAccessField> fields,
            String timestampField) {
        super(resources, fields);
        this.timestampField = timestampField;
    }

    String getTimestampField() {
        return timestampField;
    }
}
