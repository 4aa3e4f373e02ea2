/*
 * Checks that a plain string map describing a query is turned into query data by the query data
 * service and then read into a Spark dataset by the data access service. The map gives the system,
 * the time window as nanosecond numbers in text, the key values, the fields and aliases as JSON,
 * and optionally a variable. read chains the two factories, so every call builds fresh services.
 * Each test saves its Fixture under the JUnit temporary directory before it queries.
 */
package cern.nxcals.data.access.api;

import cern.nxcals.data.access.Fixture;

import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static cern.nxcals.data.access.Fixture.NOW;
import static cern.nxcals.data.access.Fixture.OLD;
import static cern.nxcals.data.access.Fixture.RECENT;
import static cern.nxcals.data.access.Fixture.SYSTEM;
import static cern.nxcals.data.access.Fixture.nanos;
import static cern.nxcals.data.access.Fixture.rows;
import static cern.nxcals.data.access.Fixture.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class QueryByMapTest {
    @TempDir
    Path dir;

    @Test
    void loadsTheQueryDataOfAMapAndReadsItsRecords() throws Exception {
        new Fixture(dir).entity(1, 10, "DEV1", "Acq", "voltage", "double", "current", "double")
                .parquet(1, 10, OLD, 1.0, 10.0).hbase(1, 10, RECENT, 2.0, 20.0)
                .variable("DEV1:current", 1, "current", null, null).save();
        // The map is copied into a HashMap because Map.of is immutable and the variable entry is
        // added later. The window runs from four days before NOW to NOW, and aliases_key renames
        // voltage to the column v.
        Map<String, String> query = new HashMap<>(Map.of("system", SYSTEM,
                "start_time", String.valueOf(nanos(NOW.minus(Duration.ofDays(4)))), "end_time", String.valueOf(nanos(NOW)),
                "key_values", "[{\"device\":\"DEV1\",\"property\":\"Acq\"}]", "fields_key", "[\"voltage\"]",
                "aliases_key", "{\"v\":[\"voltage\"]}"));

        // Entity 1 yields one row per stored record: 1.0 from the Parquet record at OLD and 2.0
        // from the HBase record at RECENT.
        assertEquals(List.of("1,1.0", "1,2.0"), rows(read(query), "nxc_extr_entity_id", "v"));
        // The LIKE pattern DEV1:cur% matches the variable registered above. The result then takes
        // the variable form: the values of its field current (10.0 and 20.0) under the variable's
        // name, even though key_values and fields_key stay in the map.
        query.put("variable", "{\"DEV1:cur%\":true}");
        assertEquals(List.of("1,10.0,DEV1:current", "1,20.0,DEV1:current"),
                rows(read(query), "nxc_extr_entity_id", "nxc_extr_value", "nxc_extr_variable_name"));
    }

    @Test
    void refusesAMapWithoutSystemAndAnEmptySet() throws Exception {
        new Fixture(dir).save();
        QueryDataService queryDataService = QueryDataServiceFactory.createDataService();
        // The map has no "system" entry and is refused when it is loaded, before any dataset is
        // built.
        assertThrows(IllegalArgumentException.class, () -> queryDataService.loadQueryData(
                Map.of("start_time", "0", "end_time", "1", "key_values", "[]")));
        // An empty set of query data is refused with a different exception type.
        assertThrows(IllegalStateException.class,
                () -> DataAccessServiceFactory.createDataAccessService(session()).createDataSetFor(Set.of()));
    }

    private static Dataset<Row> read(Map<String, String> query) {
        return DataAccessServiceFactory.createDataAccessService(session())
                .createDataSetFor(QueryDataServiceFactory.createDataService().loadQueryData(query));
    }
}
