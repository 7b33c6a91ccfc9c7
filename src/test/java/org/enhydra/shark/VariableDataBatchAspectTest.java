/*
 * Random keys per test keep the SQL checks to that test's rows, and clearing LOG keeps the counts
 * to its messages. The anonymous subclasses keep each stored variable's data object across
 * persists and record every created activity row.
 */
package org.enhydra.shark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.enhydra.shark.api.client.wfmc.wapi.WMSessionHandle;
import org.enhydra.shark.instancepersistence.data.ActivityDataDO;
import org.enhydra.shark.instancepersistence.data.BaseDO;
import org.enhydra.shark.instancepersistence.data.ProcessDataDO;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The aspect's jobs, each through the engine stand-in, the program's context, the load-time weaver
 * and PostgreSQL.
 */
class VariableDataBatchAspectTest {
    private final WMSessionHandle session = new WMSessionHandle();
    /**
     * Every activity data object made during the test, in creation order, so its state can be
     * checked after the batch has run.
     */
    private final List<ActivityDataDO> created = new ArrayList<>();
    private WfProcessImpl process;
    private WfActivityImpl activity;

    @BeforeEach
    void start() throws SQLException {
        Engine.LOG.clear();
        String run = UUID.randomUUID().toString();
        Map<String, Object> variables = new HashMap<>();
        for (String id : List.of("customer", "amount", "items", "note", "reviewer")) variables.put(id, null);
        // Both hand back the data object of a stored variable on later calls too, as the engine's
        // cache of data objects does.
        process = new WfProcessImpl(new ProcessDefinition(variables), "process-" + run) {
            // Looked up with get, so an id mapped to null (no stored row yet) is queried again on
            // the next call. Once a row exists, its object is returned every time after.
            private final Map<String, ProcessDataDO> kept = new HashMap<>();

            @Override
            protected ProcessDataDO storedRow(String varId) throws SQLException {
                if (kept.get(varId) == null) kept.put(varId, super.storedRow(varId));
                return kept.get(varId);
            }
        };
        activity = new WfActivityImpl(process, "activity-" + run) {
            private final Map<String, ActivityDataDO> kept = new HashMap<>();

            @Override
            protected ActivityDataDO storedRow(String varId) throws SQLException {
                if (kept.get(varId) == null) kept.put(varId, super.storedRow(varId));
                return kept.get(varId);
            }

            @Override
            protected ActivityDataDO create(BaseDO owner, String varId, int ordNo) throws SQLException {
                ActivityDataDO row = super.create(owner, varId, ordNo);
                created.add(row);
                return row;
            }
        };
    }

    private void persist(Map<String, ?> values) throws SQLException {
        activity.setActivityVariables(session, values);
        activity.persistActivityContext(session);
    }

    /** VariableDefinitionId, OrdNo, VCHAR, LONG, BOOL and version of each stored row, in order. */
    private List<String> rows(String table, String parentColumn, String parentTable, String key) {
        // PostgreSQL's concat_ws skips NULL columns, so a number row reads "amount 0 44 v2" and a
        // boolean one "approved 0 t v0". ORDER BY 1 sorts the whole text, which keeps OrdNo in
        // position order only while a list has fewer than ten elements.
        return Engine.JDBC.queryForList("SELECT concat_ws(' ', VariableDefinitionId, OrdNo, VariableValueVCHAR, "
                + "VariableValueLONG, VariableValueBOOL, 'v' || version) FROM " + table + " WHERE " + parentColumn
                + " = (SELECT oid FROM " + parentTable + " WHERE Id = ?) ORDER BY 1", String.class, key);
    }

    private List<String> activityRows() {
        return rows("SHKActivityData", "Activity", "SHKActivities", activity.key);
    }

    @Test
    void activityVariablesAreInsertedThenUpdatedInBatches() throws Exception {
        // Five rows: one each for customer, amount and approved, and two for the list. approved is
        // not a declared variable, yet it is written like the rest.
        persist(Map.of("customer", "Ada", "amount", 42L, "approved", true, "items", List.of("b", "a")));

        assertEquals(1, Engine.count("Batch inserted 5 SHKActivityData rows"));
        assertEquals(0, Engine.count("Batch INSERT SHKActivityData failed"));
        // After the batch, each created object must report neither virgin nor dirty; the dirty
        // field is read through reflection.
        Field dirty = BaseDO.class.getDeclaredField("dirty");
        dirty.setAccessible(true);
        assertEquals(5, created.size());
        for (ActivityDataDO row : created) {
            assertFalse(row.isVirgin());
            assertFalse(dirty.getBoolean(row));
        }

        // Only amount is marked, so this persist updates a single row.
        persist(Map.of("amount", 43L));

        assertEquals(1, Engine.count("Batch updated 1 SHKActivityData rows"));

        persist(Map.of("amount", 44L));

        // amount reaches version 2 after two updates, and the rows written once stay at version 0.
        // The list keeps its given order b, a rather than a sorted one.
        assertEquals(List.of("amount 0 44 v2", "approved 0 t v0", "customer 0 Ada v0", "items 0 b v0", "items 1 a v0"),
                activityRows());
    }

    @Test
    void aFailedBatchFallsBackToSavingEachRow() throws Exception {
        // The 5000-character note makes the two-row batch insert fail. Saved one by one, customer
        // succeeds and note fails again, so only customer is stored.
        persist(Map.of("customer", "Ada", "note", "x".repeat(5000)));

        assertEquals(1, Engine.count("Batch INSERT SHKActivityData failed (2 rows)"));
        assertEquals(1, Engine.count("Fallback individual save also failed for ActivityDataDO"));
        assertEquals(List.of("customer 0 Ada v0"), activityRows());
    }

    @Test
    void processVariablesAreBatchedWithTheirOwnFallback() throws Exception {
        // Process rows take the same path: two rows are inserted, then amount is updated to 43 at
        // version 1.
        process.setProcessVariables(session, Map.of("customer", "Ada", "amount", 42L));
        process.persistProcessContext(session);
        assertEquals(1, Engine.count("Batch inserted 2 SHKProcessData rows"));
        process.setProcessVariables(session, Map.of("amount", 43L));
        process.persistProcessContext(session);

        // The oversized customer makes the two-row update batch fail. Saved one by one, amount
        // reaches 44 at version 2, while customer keeps Ada at version 0.
        process.setProcessVariables(session, Map.of("customer", "x".repeat(5000), "amount", 44L));
        process.persistProcessContext(session);

        assertEquals(1, Engine.count("Batch UPDATE SHKProcessData failed (2 rows)"));
        assertEquals(List.of("amount 0 44 v2", "customer 0 Ada v0"), rows("SHKProcessData", "Process", "SHKProcesses", process.key));
    }

    @Test
    void lookUpsAndVariableReadsAreServedFromOneBulkFetch() throws Exception {
        persist(Map.of("customer", "Ada", "items", List.of("a", "b")));
        Engine.LOG.clear();

        // The three stored rows are updated (customer, items 0 and 1) and two are new (items 2 and
        // reviewer). That gives one update batch of 3 and one insert batch of 2.
        persist(Map.of("customer", "Bob", "items", List.of("c", "d", "e"), "reviewer", "Cy"));

        assertEquals(1, Engine.count("Bulk pre-fetched 3 SHKActivityData rows"));
        // Only the engine's own look-up of the activity reaches the cache; the variable reads
        // would each look it up again if they were not served from the pre-fetch
        assertEquals(1, Engine.count("Cache hit SHKActivities"));
        assertEquals(1, Engine.count("Batch updated 3 SHKActivityData rows"));
        assertEquals(1, Engine.count("Batch inserted 2 SHKActivityData rows"));
        assertEquals(List.of("customer 0 Bob v1", "items 0 c v1", "items 1 d v1", "items 2 e v0", "reviewer 0 Cy v0"),
                activityRows());
    }

    @Test
    void unchangedAndEmptyVariablesAreNotWritten() throws Exception {
        persist(Map.of("customer", "Ada", "amount", 42L));

        // customer repeats Ada and note is empty with no stored row, so both are skipped. Only
        // amount changes, to version 1.
        persist(Map.of("customer", "Ada", "note", "", "amount", 43L));

        assertEquals(1, Engine.count("Skipped 2 unchanged variable(s)"));
        assertEquals(List.of("amount 0 43 v1", "customer 0 Ada v0"), activityRows());

        // A null VCHAR of a number is no stored null, so clearing the number is written
        Map<String, Object> cleared = new HashMap<>();
        // Map.of rejects null values, so the cleared value goes through a HashMap. The stored LONG
        // becomes NULL, which concat_ws drops, giving "amount 0 v2".
        cleared.put("amount", null);
        persist(cleared);

        assertEquals(List.of("amount 0 v2", "customer 0 Ada v0"), activityRows());
    }

    @Test
    void missingProcessVariablesAreAddedToTheContext() {
        // Each call adds its own keys to the context and to the ids to persist.
        activity.setActivityVariables(session, Map.of("note", "n"));
        activity.setActivityVariables(session, Map.of("customer", "Ada"));

        // The declared variables that no call set (amount, items, reviewer) appear in the context
        // with null values. Only the two set ids are marked to persist, so the added ones are not
        // written.
        Map<String, Object> expected = new HashMap<>(Map.of("customer", "Ada", "note", "n"));
        expected.put("amount", null);
        expected.put("items", null);
        expected.put("reviewer", null);
        assertEquals(expected, activity.activitiesProcessContext);
        assertEquals(Set.of("customer", "note"), activity.variableIdsToPersist);
    }
}
