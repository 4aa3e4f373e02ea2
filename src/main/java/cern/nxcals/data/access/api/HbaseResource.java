/*
 * Immutable pair naming an HBase table and its namespace, one per table that a query reads.
 */
package cern.nxcals.data.access.api;

public class HbaseResource {
    private final String tableName;
    private final String namespace;

    public String getTableName() {
        return tableName;
    }
    public String getNamespace() {
        return namespace;
    }

    public HbaseResource(String tableName, String namespace) {
        this.tableName = tableName;
        this.namespace = namespace;
    }
}
