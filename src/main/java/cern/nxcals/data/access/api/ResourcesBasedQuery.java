/*
 * Groups a set of per-resource ResourceQuery objects with the fields to read across all of them;
 * both are stored as given and returned uncopied.
 */
package cern.nxcals.data.access.api;

import java.util.Collection;
import java.util.Set;

public class ResourcesBasedQuery<T> {

    private final Set<ResourceQuery<T>> resources;

    private final Collection<DataAccessField> fields;

    public Set<ResourceQuery<T>> getResources() {
        return resources;
    }

    public Collection<DataAccessField> getFields() {
        return fields;
    }

    public ResourcesBasedQuery(Set<ResourceQuery<T>> resources, Collection<DataAccessField> fields) {
        this.resources = resources;
        this.fields = fields;
    }
}
