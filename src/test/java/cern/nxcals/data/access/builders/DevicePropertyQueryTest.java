/*
 * Checks the device/property builder on two devices, DEV_1 and DEVX1. The names differ only where
 * '_' would act as a LIKE wildcard, so the tests can tell exact matching from LIKE matching.
 * saveDevices gives each entity a Parquet record at OLD and an HBase record at RECENT.
 * lastFourDays stops the builder right after the time window, so each test adds its own fields and
 * entities. Other tests cover aliases, atTime, and error and empty results.
 */
package cern.nxcals.data.access.builders;

import cern.nxcals.data.access.Fixture;
import cern.nxcals.data.access.builders.DevicePropertyQuery.DeviceStage;
import cern.nxcals.data.access.builders.fluent.stages.DataContextStage;

import java.nio.file.Path;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Set;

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
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DevicePropertyQueryTest {
    @TempDir
    Path dir;

    /**
     * Entity 1 holds voltage/current pairs 1.0/10.0 at OLD and 2.0/20.0 at RECENT. Entity 2 holds
     * 3.0/30.0 and 4.0/40.0 at the same instants.
     */
    private void saveDevices() throws Exception {
        new Fixture(dir)
                .entity(1, 10, "DEV_1", "Acq", "voltage", "double", "current", "double")
                .entity(2, 10, "DEVX1", "Acq", "voltage", "double", "current", "double")
                .parquet(1, 10, OLD, 1.0, 10.0).hbase(1, 10, RECENT, 2.0, 20.0)
                .parquet(2, 10, OLD, 3.0, 30.0).hbase(2, 10, RECENT, 4.0, 40.0)
                .save();
    }

    private DataContextStage<DeviceStage> lastFourDays() {
        return DevicePropertyQuery.builder(session()).system(SYSTEM).startTime(NOW.minus(Duration.ofDays(4)))
                .endTime(NOW);
    }

    /**
     * dropDuplicates keeps one row per entity id, so callers compare which entities matched rather
     * than how many records each has.
     */
    private static List<String> entityIds(Dataset<Row> data) {
        return rows(data.dropDuplicates("nxc_extr_entity_id"), "nxc_extr_entity_id");
    }

    @Test
    void readsTheChosenFieldsOfEachEntityFromBothStorages() throws Exception {
        saveDevices();

        // The two entities are chosen in two forms: device plus property, and a "device/property"
        // parameter. Only voltage is selected, renamed to v by the alias.
        Dataset<Row> data = lastFourDays().fields("voltage")
                .fieldAliases(Collections.singletonMap("v", List.of("voltage"))).entity().device("DEV_1").property("Acq").entity().parameter("DEVX1/Acq").buildDataset();

        // The columns are the timestamp, the entity id and the alias only. current is not
        // selected, and voltage appears under its alias.
        assertArrayEquals(new String[] {TIMESTAMP, "nxc_extr_entity_id", "v"}, data.columns());
        assertEquals(List.of("1," + nanos(OLD) + ",1.0", "1," + nanos(RECENT) + ",2.0", "2," + nanos(OLD) + ",3.0",
                "2," + nanos(RECENT) + ",4.0"), rows(data, "nxc_extr_entity_id", TIMESTAMP, "v"));
    }

    @Test
    void atTimeReadsTheRecordsAtThatInstant() throws Exception {
        saveDevices();
        // The formatter renders RECENT in UTC with all nine fraction digits, so the text names the
        // instant exactly.
        String recentUtc = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSSSSS").withZone(ZoneOffset.UTC)
                .format(RECENT);

        // With no fields chosen, both fields come back. DEV% matches both devices.
        Dataset<Row> data = DevicePropertyQuery.builder(session()).system(SYSTEM).atTime(recentUtc)
                .entity().deviceLike("DEV%").property("Acq").buildDataset();

        // Only the records at RECENT appear; the OLD records of both entities are not included.
        assertEquals(List.of("1," + nanos(RECENT) + ",20.0,2.0", "2," + nanos(RECENT) + ",40.0,4.0"),
                rows(data, "nxc_extr_entity_id", TIMESTAMP, "current", "voltage"));
    }

    @Test
    void exactValuesMatchOnlyThemselvesWhileLikeFormsTakeWildcards() throws Exception {
        saveDevices();

        // An exact device value treats '_' literally, so DEV_1 does not match DEVX1.
        assertEquals(List.of("1"), entityIds(lastFourDays().entity().device("DEV_1").property("Acq").buildDataset()));
        assertEquals(List.of("1"), entityIds(lastFourDays().entity().parameter("DEV_1/Acq").buildDataset()));
        // As a LIKE value, '_' matches any one character, so DEV_1 also matches DEVX1.
        assertEquals(List.of("1", "2"),
                entityIds(lastFourDays().entity().deviceLike("DEV_1").propertyLike("A%").buildDataset()));
        // The Java string holds a backslash before '_', which makes that underscore literal. A__
        // matches Acq through two single-character wildcards, so only entity 1 matches.
        assertEquals(List.of("1"), entityIds(lastFourDays().entity().parameterLike("DEV\\_1/A__").buildDataset()));
    }

    @Test
    void reportsMistakesAndGivesAnEmptyDatasetWhenNoEntityMatches() throws Exception {
        saveDevices();

        // A parameter without a slash is refused as soon as it is given, before buildDataset.
        assertThrows(IllegalArgumentException.class, () -> lastFourDays().entity().parameter("no-slash"));
        // An unknown field is only reported when the dataset is built, and the message names the
        // missing field.
        String unknownField = assertThrows(IllegalArgumentException.class, () -> lastFourDays().fields("nope")
                .entity().device("DEV_1").property("Acq").buildDataset()).getMessage();
        assertTrue(unknownField.contains("fieldName=nope") && unknownField.contains("is(are) not present"), unknownField);
        // For a system name the registry does not know, the read fails with a NullPointerException
        // carrying this exact message.
        assertEquals("System data cannot be null!", assertThrows(NullPointerException.class,
                () -> DevicePropertyQuery.builder(session()).system("UNKNOWN").startTime(OLD).endTime(NOW)
                        .entity().device("DEV_1").property("Acq").buildDataset()).getMessage());

        // When no entity matches, the result is an empty dataset whose only columns are the entity
        // id and the timestamp.
        Dataset<Row> none = lastFourDays().entity().device("NONE").property("Acq").buildDataset();
        assertEquals(Set.of("nxc_extr_entity_id", TIMESTAMP), Set.of(none.columns()));
        assertEquals(0, none.count());
    }
}
