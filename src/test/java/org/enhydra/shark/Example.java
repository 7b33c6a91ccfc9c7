/*
 * Rows stay in the database after each run. The random suffix keeps each run's keys apart, and the
 * queries select by those keys. Each table is written twice, so the output shows both first
 * inserts and later updates.
 */
package org.enhydra.shark;

import com.lutris.appserver.server.sql.standard.StandardObjectIdAllocator;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.enhydra.shark.api.client.wfmc.wapi.WMSessionHandle;
import org.enhydra.shark.instancepersistence.DODSPersistentManager;
import org.prinevik.workflow.shark.VariableDataBatchAspect;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The example: plays the workflow engine's part (through its stand-in in stubs/) against the
 * program's context, then prints what landed in the database. Run it as the README says.
 */
public class Example {
    private static final Logger ASPECT_LOG = Logger.getLogger(VariableDataBatchAspect.class.getName());

    public static void main(String[] args) throws Exception {
        // Both the handler and the logger must allow FINE for the aspect's debug records to print.
        // With parent handlers off, INFO and higher records are not printed a second time by the
        // root's console handler.
        ConsoleHandler console = new ConsoleHandler();
        console.setLevel(Level.FINE);
        ASPECT_LOG.setLevel(Level.FINE);
        ASPECT_LOG.addHandler(console);
        ASPECT_LOG.setUseParentHandlers(false);

        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml")) {
            DataSource ds = context.getBean("setupDataSource", DataSource.class);
            DODSPersistentManager.setDataSource(ds);
            String run = UUID.randomUUID().toString().substring(0, 8);
            Map<String, Object> variables = new HashMap<>();
            // Map.of cannot hold null values, hence the HashMap for these nulls.
            for (String id : List.of("customer", "amount", "rate", "approved", "due", "items", "note", "reviewer")) {
                variables.put(id, null);
            }
            WfProcessImpl process = new WfProcessImpl(new ProcessDefinition(variables), "process-" + run);
            WfActivityImpl activity = new WfActivityImpl(process, "activity-" + run);
            WMSessionHandle session = new WMSessionHandle();

            // One value for each kind of value column, plus a three-element list that becomes rows
            // with OrdNo 0, 1 and 2.
            activity.setActivityVariables(session, Map.of("customer", "Ada", "amount", 42L, "rate", 0.25,
                    "approved", true, "due", Timestamp.valueOf("2026-12-31 12:00:00"), "items", List.of("c", "a", "b")));
            activity.persistActivityContext(session);
            // Only these three ids are marked this time: amount changes, customer repeats its
            // stored value, and note is empty with no stored row.
            activity.setActivityVariables(session, Map.of("amount", 43L, "customer", "Ada", "note", ""));
            activity.persistActivityContext(session);

            process.setProcessVariables(session, Map.of("customer", "Ada", "amount", 42L));
            process.persistProcessContext(session);
            // Only amount is marked this time, changing from 42 to 44.
            process.setProcessVariables(session, Map.of("amount", 44L));
            process.persistProcessContext(session);

            JdbcTemplate jdbc = new JdbcTemplate(ds);
            String columns = "VariableDefinitionId, OrdNo, VariableType, VariableValueVCHAR, VariableValueLONG, "
                    + "VariableValueDBL, VariableValueBOOL, VariableValueDATE, version";
            System.out.println("SHKActivityData of " + activity.key + ":");
            // Ordering by OrdNo after VariableDefinitionId keeps each list's elements in position
            // order.
            jdbc.queryForList("SELECT " + columns + " FROM SHKActivityData WHERE Activity = "
                    + "(SELECT oid FROM SHKActivities WHERE Id = ?) ORDER BY VariableDefinitionId, OrdNo", activity.key)
                    .forEach(System.out::println);
            System.out.println("SHKProcessData of " + process.key + ":");
            jdbc.queryForList("SELECT " + columns + " FROM SHKProcessData WHERE Process = "
                    + "(SELECT oid FROM SHKProcesses WHERE Id = ?) ORDER BY VariableDefinitionId, OrdNo", process.key)
                    .forEach(System.out::println);

            StandardObjectIdAllocator allocator = DODSPersistentManager.allocator();
            System.out.println("Object id allocator: next " + SharkIdAllocatorReflection.allocatorNext(allocator)
                    + ", max " + SharkIdAllocatorReflection.allocatorMax(allocator)
                    + ", oidMinValue " + SharkIdAllocatorReflection.allocatorOidMinValue(allocator));
        }
    }
}
