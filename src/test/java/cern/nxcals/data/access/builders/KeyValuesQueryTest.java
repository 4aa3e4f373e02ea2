/*
 * Checks the key-value builder. Each entity() call adds one set of key-value conditions, exact or
 * LIKE, and an entity is read when it matches any of the sets. The second test shows that a key
 * the system does not define is refused with a message naming the key, its value and the system.
 */
package cern.nxcals.data.access.builders;

import cern.nxcals.data.access.Fixture;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static cern.nxcals.data.access.Fixture.NOW;
import static cern.nxcals.data.access.Fixture.OLD;
import static cern.nxcals.data.access.Fixture.RECENT;
import static cern.nxcals.data.access.Fixture.SYSTEM;
import static cern.nxcals.data.access.Fixture.TIMESTAMP;
import static cern.nxcals.data.access.Fixture.nanos;
import static cern.nxcals.data.access.Fixture.rows;
import static cern.nxcals.data.access.Fixture.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class KeyValuesQueryTest {
    @TempDir
    Path dir;

    @Test
    void readsTheEntitiesOfEachKeyValueSet() throws Exception {
        new Fixture(dir)
                .entity(1, 10, "DEV1", "Acq", "voltage", "double")
                .entity(2, 10, "DEV2", "Acq", "voltage", "double")
                .entity(3, 10, "OTHER", "Acq", "voltage", "double")
                .parquet(1, 10, OLD, 1.0).hbase(1, 10, RECENT, 2.0)
                .parquet(2, 10, OLD, 3.0).hbase(2, 10, RECENT, 4.0)
                .parquet(3, 10, OLD, 5.0).hbase(3, 10, RECENT, 6.0)
                .save();

        // startTime plus a four-day duration gives the same window as NOW minus four days to NOW.
        // The three sets use an exact map, an exact device with a LIKE property, and a LIKE map.
        // Each set matches one device, and OTHER is found only through O%.
        Dataset<Row> data = KeyValuesQuery.builder(session()).system(SYSTEM).startTime(NOW.minus(Duration.ofDays(4)))
                .duration(Duration.ofDays(4))
                .entity().keyValues(Map.of("device", "DEV1", "property", "Acq")).entity().keyValue("device", "DEV2")
                .keyValueLike("property", "A%").entity().keyValuesLike(Map.of("device", "O%", "property", "Acq"))
                .buildDataset();

        assertEquals(List.of("1," + nanos(OLD) + ",1.0", "1," + nanos(RECENT) + ",2.0", "2," + nanos(OLD) + ",3.0",
                "2," + nanos(RECENT) + ",4.0", "3," + nanos(OLD) + ",5.0", "3," + nanos(RECENT) + ",6.0"),
                rows(data, "nxc_extr_entity_id", TIMESTAMP, "voltage"));
    }

    @Test
    void refusesAKeyThatTheSystemDoesNotDefine() throws Exception {
        new Fixture(dir).entity(1, 10, "DEV1", "Acq", "voltage", "double").save();

        // The query fails on the undefined key color, even though device is valid. The message
        // names the key, the value and the system.
        assertEquals("The field color and value red don't match the schema for system SYS",
                assertThrows(IllegalArgumentException.class, () -> KeyValuesQuery.builder(session()).system(SYSTEM)
                        .atTime(NOW).entity().keyValue("device", "DEV1").keyValue("color", "red").buildDataset())
                        .getMessage());
    }
}
