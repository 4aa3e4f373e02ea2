/*
 * Checks three storage rules of the device/property read. Records are split between Parquet and
 * HBase at NOW minus HBASE_PERIOD. A field whose type changed between two schemas of an entity is
 * either widened or refused with a message. A field name with a hyphen comes back unchanged on
 * every read path. read queries the "Acq" property of one device over a given window with no field
 * selection, so every field is returned.
 */
package cern.nxcals.data.access.api;

import cern.nxcals.data.access.Fixture;
import cern.nxcals.data.access.api.exception.IncompatibleSchemaPromotionException;
import cern.nxcals.data.access.builders.DevicePropertyQuery;
import cern.nxcals.data.access.builders.VariableQuery;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataTypes;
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
import static org.junit.jupiter.api.Assertions.assertTrue;

class StorageRulesTest {
    /**
     * The boundary is derived from the same constant the code under test uses, so these tests keep
     * holding if that period changes.
     */
    private static final Instant BOUNDARY = NOW.minus(DataSourceTimeWindow.HBASE_PERIOD);

    @TempDir
    Path dir;

    private static Dataset<Row> read(String device, Instant start, Instant end) {
        return DevicePropertyQuery.builder(session()).system(SYSTEM).startTime(start).endTime(end)
                .entity().device(device).property("Acq").buildDataset();
    }

    @Test
    void eachStorageIsReadOnlyForItsSideOfTheBoundary() throws Exception {
        // Every record lies in both storages, with 1.x in Parquet and 2.x in HBase, to show where it was read.
        Instant beforeBoundary = BOUNDARY.minus(Duration.ofHours(1));
        // Both instants sit one hour from the boundary, so each falls clearly on one side of it.
        Instant afterBoundary = BOUNDARY.plus(Duration.ofHours(1));
        Fixture fixture = new Fixture(dir).entity(1, 10, "DEV1", "Acq", "value", "double");
        List<Instant> times = List.of(OLD, beforeBoundary, afterBoundary, RECENT);
        // i / 10.0 is double division. For i = 0..3 the Parquet values are 1.0, 1.1, 1.2, 1.3 and
        // the HBase values are 2.0, 2.1, 2.2, 2.3, so each value tells which storage and which
        // time it came from.
        for (int i = 0; i < times.size(); i++) {
            fixture.parquet(1, 10, times.get(i), 1.0 + i / 10.0).hbase(1, 10, times.get(i), 2.0 + i / 10.0);
        }
        fixture.save();

        // The window ends one second before the boundary, so only the Parquet copies of the two
        // earlier records appear. The HBase copies of the same instants (2.0, 2.1) are not read.
        assertEquals(List.of(nanos(OLD) + ",1.0", nanos(beforeBoundary) + ",1.1"),
                rows(read("DEV1", OLD.minus(Duration.ofDays(1)), BOUNDARY.minusSeconds(1)), TIMESTAMP, "value"));
        // Past the boundary only HBase is read, which yields 2.2 and 2.3 rather than the Parquet
        // copies 1.2 and 1.3.
        assertEquals(List.of(nanos(afterBoundary) + ",2.2", nanos(RECENT) + ",2.3"),
                rows(read("DEV1", BOUNDARY.plusSeconds(1), NOW), TIMESTAMP, "value"));
        // A window spanning the boundary yields each record exactly once: Parquet values before
        // the boundary and HBase values after it, with no duplicates.
        assertEquals(List.of(nanos(OLD) + ",1.0", nanos(beforeBoundary) + ",1.1", nanos(afterBoundary) + ",2.2",
                nanos(RECENT) + ",2.3"), rows(read("DEV1", OLD, NOW), TIMESTAMP, "value"));
    }

    @Test
    void aFieldWhoseTypeChangedIsPromotedOrRefused() throws Exception {
        // Two days back marks the change. Each device has one registration valid up to it and
        // another valid from it, with a different type for the same field.
        Instant change = NOW.minus(Duration.ofDays(2));
        new Fixture(dir)
                .entity(1, 10, "DEV1", "Acq", null, change, "voltage", "int")
                .entity(1, 11, "DEV1", "Acq", change, null, "voltage", "long")
                .entity(2, 20, "DEV2", "Acq", null, change, "mode", "string")
                .entity(2, 21, "DEV2", "Acq", change, null, "mode", "double")
                .parquet(1, 10, OLD, 5).hbase(1, 11, RECENT, 6_000_000_000L)
                .save();

        // Across the change, voltage goes from int to long. The column is widened to long, and
        // 6_000_000_000 exceeds the int maximum of 2,147,483,647, so it only survives as a long.
        Dataset<Row> promoted = read("DEV1", OLD, NOW);
        assertEquals(DataTypes.LongType, promoted.schema().apply("voltage").dataType());
        assertEquals(List.of("5", "6000000000"), rows(promoted, "voltage"));
        // A string field that becomes double cannot be promoted, so the read fails.
        String refused = assertThrows(IncompatibleSchemaPromotionException.class, () -> read("DEV2", OLD, NOW))
                .getMessage();
        // The message has to name the field and the requested window, written as the two Instant
        // strings joined by " - ".
        assertTrue(refused.contains("field mode") && refused.contains(OLD + " - " + NOW), refused);
    }

    @Test
    void aFieldNameThatAvroRejectsComesBackPlain() throws Exception {
        // Avro names allow only letters, digits and underscores, so "my-field" cannot be an Avro
        // field name as written.
        new Fixture(dir).entity(1, 10, "DEV1", "Acq", "my-field", "double")
                .parquet(1, 10, OLD, 1.0).hbase(1, 10, RECENT, 2.0)
                .variable("DEV1:my", 1, "my-field", null, null).save();

        // The full read, an explicit field selection and a variable read bound to that field all
        // return the hyphenated name or its values unchanged.
        assertEquals(List.of("1.0", "2.0"), rows(read("DEV1", OLD, NOW), "my-field"));
        assertEquals(List.of("1.0", "2.0"), rows(DevicePropertyQuery.builder(session()).system(SYSTEM).startTime(OLD)
                .endTime(NOW).fields("my-field").entity().device("DEV1").property("Acq").buildDataset(), "my-field"));
        assertEquals(List.of("1.0", "2.0"), rows(VariableQuery.builder(session()).system(SYSTEM).startTime(OLD)
                .endTime(NOW).variable("DEV1:my").buildDataset(), "nxc_extr_value"));
    }
}
