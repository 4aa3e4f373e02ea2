/*
 * Checks the variable builder, where a variable reads one field of one entity through its
 * configurations. Results come in the four columns of COLUMNS, with the variable's name on each
 * row. twoEntities returns an unsaved fixture, so each test registers its variables before calling
 * save. row formats one expected line in the same order as COLUMNS. The tests cover several
 * variables, configuration validity, unknown names, and entities with no data in the window.
 */
package cern.nxcals.data.access.builders;

import cern.nxcals.data.access.Fixture;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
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
import static cern.nxcals.data.access.Fixture.nanos;
import static cern.nxcals.data.access.Fixture.rows;
import static cern.nxcals.data.access.Fixture.session;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VariableQueryTest {
    /**
     * One array serves both to check the dataset's column order and to pick the columns for the
     * rows helper.
     */
    private static final String[] COLUMNS = {"nxc_extr_entity_id", "nxc_extr_timestamp", "nxc_extr_value",
            "nxc_extr_variable_name"};

    @TempDir
    Path dir;

    private Fixture twoEntities() {
        return new Fixture(dir)
                .entity(1, 10, "DEV1", "Acq", "voltage", "double", "current", "double")
                .entity(2, 20, "DEV2", "Acq", "voltage", "double", "current", "double")
                .parquet(1, 10, OLD, 1.0, 10.0).hbase(1, 10, RECENT, 2.0, 20.0)
                .parquet(2, 20, OLD, 3.0, 30.0).hbase(2, 20, RECENT, 4.0, 40.0);
    }

    private VariableQuery.VariableStage lastFourDays() {
        return VariableQuery.builder(session()).system(SYSTEM).startTime(NOW.minus(Duration.ofDays(4))).endTime(NOW);
    }

    /**
     * For example, row(1, OLD, 1.0, "DEV1:voltage") gives "1,<nanoseconds of
     * OLD>,1.0,DEV1:voltage".
     */
    private static String row(long entityId, Instant time, Object value, String variable) {
        return entityId + "," + nanos(time) + "," + value + "," + variable;
    }

    @Test
    void readsAVariableFromBothStorages() throws Exception {
        twoEntities().variable("DEV1:voltage", 1, "voltage", null, null).save();

        Dataset<Row> data = lastFourDays().variable("DEV1:voltage").buildDataset();

        assertArrayEquals(COLUMNS, data.columns());
        assertEquals(List.of(row(1, OLD, 1.0, "DEV1:voltage"), row(1, RECENT, 2.0, "DEV1:voltage")),
                rows(data, COLUMNS));
    }

    @Test
    void twoVariablesKeepTheirOwnNamesAndFields() throws Exception {
        twoEntities().variable("DEV1:voltage", 1, "voltage", null, null)
                .variable("DEV1:current", 1, "current", null, null)
                .variable("DEV2:current", 2, "current", null, null).save();

        // Two variables on the same entity each keep their own field: voltage gives 1.0 and 2.0,
        // current gives 10.0 and 20.0, and each row carries its own variable's name.
        assertEquals(List.of(row(1, OLD, 1.0, "DEV1:voltage"), row(1, OLD, 10.0, "DEV1:current"),
                        row(1, RECENT, 2.0, "DEV1:voltage"), row(1, RECENT, 20.0, "DEV1:current")),
                rows(lastFourDays().variable("DEV1:voltage").variable("DEV1:current").buildDataset(), COLUMNS));
        // Variables on different entities combine into one dataset. DEV2:current takes entity 2's
        // current values, 30.0 and 40.0.
        assertEquals(List.of(row(1, OLD, 1.0, "DEV1:voltage"), row(1, RECENT, 2.0, "DEV1:voltage"),
                        row(2, OLD, 30.0, "DEV2:current"), row(2, RECENT, 40.0, "DEV2:current")),
                rows(lastFourDays().variable("DEV1:voltage").variable("DEV2:current").buildDataset(), COLUMNS));
    }

    @Test
    void aConfigsValidityLimitsItsRows() throws Exception {
        // The configuration starts two days before NOW, after OLD but before RECENT.
        twoEntities().variable("DEV1:voltage", 1, "voltage", NOW.minus(Duration.ofDays(2)), null).save();

        // Only the RECENT record falls inside the configuration's validity, so the OLD value 1.0
        // is dropped. The variable is found here through a LIKE pattern.
        assertEquals(List.of(row(1, RECENT, 2.0, "DEV1:voltage")),
                rows(lastFourDays().variableLike("DEV1:volt%").buildDataset(), COLUMNS));
    }

    @Test
    void reportsUnknownVariablesAndConfigsOutsideTheWindow() throws Exception {
        // This variable's only configuration ended ten days before NOW, before the four-day window
        // starts.
        twoEntities().variable("OLD:voltage", 1, "voltage", null, NOW.minus(Duration.ofDays(10))).save();

        // An unknown exact name and an unknown LIKE pattern are each reported with the text as it
        // was given.
        assertEquals("There is no registered variable in NXCALS with name NONE", assertThrows(
                IllegalArgumentException.class, () -> lastFourDays().variable("NONE").buildDataset()).getMessage());
        assertEquals("There is no registered variable in NXCALS with name like NO%", assertThrows(
                IllegalArgumentException.class, () -> lastFourDays().variableLike("NO%").buildDataset()).getMessage());
        // The variable exists but none of its configurations overlaps the window, and that is
        // reported separately.
        String noConfig = assertThrows(IllegalArgumentException.class,
                () -> lastFourDays().variable("OLD:voltage").buildDataset()).getMessage();
        assertTrue(noConfig.startsWith("The requested variable=OLD:voltage does not have any configuration set between"),
                noConfig);
    }

    @Test
    void aVariableWhoseEntityHasNoResourcesInTheWindowAddsNoRows() throws Exception {
        // Entity 1 is valid only until ten days ago, so it has no resources in the four-day
        // window, even though its variable's configuration is open-ended.
        new Fixture(dir).entity(1, 10, "DEV1", "Acq", null, NOW.minus(Duration.ofDays(10)), "voltage", "double")
                .entity(2, 20, "DEV2", "Acq", "voltage", "double").parquet(2, 20, OLD, 3.0).hbase(2, 20, RECENT, 4.0)
                .variable("DEV1:voltage", 1, "voltage", null, null)
                .variable("DEV2:voltage", 2, "voltage", null, null).save();

        Dataset<Row> data = lastFourDays().variable("DEV1:voltage").buildDataset();

        // Such a variable still yields a dataset, but it is empty and has only the entity id and
        // timestamp columns.
        assertEquals(Set.of("nxc_extr_entity_id", "nxc_extr_timestamp"), Set.of(data.columns()));
        assertEquals(0, data.count());
        // Combined with a variable that has data, the empty one adds no rows and the DEV2 rows
        // come back in full.
        assertEquals(List.of(row(2, OLD, 3.0, "DEV2:voltage"), row(2, RECENT, 4.0, "DEV2:voltage")),
                rows(lastFourDays().variable("DEV1:voltage").variable("DEV2:voltage").buildDataset(), COLUMNS));
    }
}
