/*
 * Stand-in for an HBase cluster connection, chosen by "hbase.client.connection.impl" in stubs/resources/
 * hbase-site.xml: in-memory tables, shared by every connection in the JVM and sorted by row key. It serves
 * getTable, Table.put and Table.getScanner (start and stop rows honoured); nothing else of HBase.
 */
package cern.nxcals.stubs.hbase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellComparator;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.BufferedMutator;
import org.apache.hadoop.hbase.client.BufferedMutatorParams;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableBuilder;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.metrics.ScanMetrics;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Tables wrap one static map per name that close never clears, so rows outlive every connection in
 * the JVM.
 */
public class InMemoryConnection implements Connection {
    private static final Map<TableName, NavigableMap<byte[], List<Cell>>> TABLES = new ConcurrentHashMap<>();

    private final Configuration configuration;
    private boolean closed;

    /**
     * The pool and user are ignored, unlike HBase, which runs batch work on the pool and acts as
     * that user.
     */
    public InMemoryConnection(Configuration configuration, ExecutorService pool, User user) {
        this.configuration = configuration;
    }

    @Override
    public Table getTable(TableName tableName) {
        return new InMemoryTable(tableName,
                TABLES.computeIfAbsent(tableName, name -> new ConcurrentSkipListMap<>(Bytes.BYTES_COMPARATOR)));
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void abort(String why, Throwable cause) {
        closed = true;
    }

    @Override
    public boolean isAborted() {
        // Stays false even after abort, unlike HBase, where isAborted is true once abort has run.
        return false;
    }

    @Override
    public BufferedMutator getBufferedMutator(TableName tableName) {
        throw notServed();
    }

    @Override
    public BufferedMutator getBufferedMutator(BufferedMutatorParams params) {
        throw notServed();
    }

    @Override
    public RegionLocator getRegionLocator(TableName tableName) {
        throw notServed();
    }

    @Override
    public void clearRegionLocationCache() {
        throw notServed();
    }

    @Override
    public Admin getAdmin() {
        throw notServed();
    }

    @Override
    public TableBuilder getTableBuilder(TableName tableName, ExecutorService pool) {
        throw notServed();
    }

    private static UnsupportedOperationException notServed() {
        return new UnsupportedOperationException("Not served by the in-memory HBase stand-in");
    }

    private class InMemoryTable implements Table {
        private final TableName name;
        private final NavigableMap<byte[], List<Cell>> rows;

        InMemoryTable(TableName name, NavigableMap<byte[], List<Cell>> rows) {
            this.name = name;
            this.rows = rows;
        }

        /**
         * A cell replaces the row's cell of the same column.
         */
        @Override
        public void put(Put put) {
            List<Cell> row = rows.computeIfAbsent(put.getRow(), key -> new ArrayList<>());
            synchronized (row) {
                for (List<Cell> cells : put.getFamilyCellMap().values()) {
                    for (Cell cell : cells) {
                        // The last put wins whatever its timestamp and no older versions are kept,
                        // unlike HBase, which keeps versions and returns the newest timestamp.
                        row.removeIf(old -> CellUtil.matchingColumn(old, cell));
                        row.add(cell);
                    }
                }
                row.sort(CellComparator.getInstance());
            }
        }

        @Override
        public ResultScanner getScanner(Scan scan) {
            NavigableMap<byte[], List<Cell>> range = rows;
            if (scan.getStartRow().length > 0) {
                range = range.tailMap(scan.getStartRow(), scan.includeStartRow());
            }
            if (scan.getStopRow().length > 0) {
                range = range.headMap(scan.getStopRow(), scan.includeStopRow());
            }
            // Filters, families, limits and reversed order on the scan are ignored, unlike HBase,
            // which applies them.
            Iterator<Result> results = range.values().stream().map(Result::create).collect(Collectors.toList())
                    .iterator();
            return new ResultScanner() {
                @Override
                public Result next() {
                    return results.hasNext() ? results.next() : null;
                }

                @Override
                public void close() {
                }

                @Override
                public boolean renewLease() {
                    return false;
                }

                @Override
                public ScanMetrics getScanMetrics() {
                    return null;
                }
            };
        }

        @Override
        public void close() {
        }

        @Override
        public TableName getName() {
            return name;
        }

        @Override
        public Configuration getConfiguration() {
            return configuration;
        }

        @Override
        public TableDescriptor getDescriptor() {
            throw notServed();
        }

        @Override
        public RegionLocator getRegionLocator() {
            throw notServed();
        }
    }
}
