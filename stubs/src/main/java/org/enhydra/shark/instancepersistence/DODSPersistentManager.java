/*
 * Reads through plain JDBC from the DataSource given to setDataSource, where the engine's real
 * manager goes through DODS transactions.
 */
package org.enhydra.shark.instancepersistence;

import com.lutris.appserver.server.sql.standard.StandardObjectIdAllocator;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import javax.sql.DataSource;

import org.enhydra.shark.instancepersistence.data.ActivityDO;
import org.enhydra.shark.instancepersistence.data.ActivityDataDO;
import org.enhydra.shark.instancepersistence.data.ActivityDataQuery;
import org.enhydra.shark.instancepersistence.data.ActivityQuery;
import org.enhydra.shark.instancepersistence.data.ProcessDO;
import org.enhydra.shark.instancepersistence.data.ProcessDataDO;
import org.enhydra.shark.instancepersistence.data.ProcessDataQuery;
import org.enhydra.shark.instancepersistence.data.ProcessQuery;

/**
 * Stands in for the workflow engine's instance persistence: finds processes, activities and their
 * variable rows in the database. Its caller hands it the DataSource to use.
 */
public class DODSPersistentManager {
    private static DataSource dataSource;
    private static final StandardObjectIdAllocator allocator = new StandardObjectIdAllocator();

    public static void setDataSource(DataSource ds) {
        dataSource = ds;
    }

    public static Connection connection() throws SQLException {
        return dataSource.getConnection();
    }

    public static StandardObjectIdAllocator allocator() {
        return allocator;
    }

    /**
     * Reserves the next block of size values of the named counter in table (ObjectId or
     * SHKCounters); a counter without a row starts at first. Returns the end (exclusive) of the
     * block.
     */
    public static BigDecimal reserve(String table, String name, BigDecimal first, int size) throws SQLException {
        BigDecimal blockSize = BigDecimal.valueOf(size);
        try (Connection c = connection();
             PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " (name, next) VALUES (?, ?) "
                     + "ON CONFLICT (name) DO UPDATE SET next = " + table + ".next + ? RETURNING next")) {
            ps.setString(1, name);
            ps.setBigDecimal(2, first.add(blockSize));
            ps.setBigDecimal(3, blockSize);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getBigDecimal(1);
            }
        }
    }

    public ActivityDO getPersistedActivityObject(String actId) throws SQLException {
        ActivityQuery q = new ActivityQuery();
        q.setQueryId(actId);
        return first(q.getDOArray());
    }

    public ProcessDO getPersistedProcessObject(String procId) throws SQLException {
        ProcessQuery q = new ProcessQuery();
        q.setQueryId(procId);
        return first(q.getDOArray());
    }

    public ActivityDataDO getPersistedActivityVariableObject(String actId, String varId) throws SQLException {
        return first(getPersistedActivityVariableObjects(actId, varId));
    }

    public ActivityDataDO[] getPersistedActivityVariableObjects(String actId, String varId) throws SQLException {
        ActivityDO act = getPersistedActivityObject(actId);
        if (act == null) return new ActivityDataDO[0];
        ActivityDataQuery q = new ActivityDataQuery();
        q.setQueryActivity(act);
        return Arrays.stream(q.getDOArray()).filter(d -> varId.equals(d.getVariableDefinitionId()))
                .toArray(ActivityDataDO[]::new);
    }

    public ProcessDataDO getPersistedProcessVariableObject(String procId, String varId) throws SQLException {
        return first(getPersistedProcessVariableObjects(procId, varId));
    }

    public ProcessDataDO[] getPersistedProcessVariableObjects(String procId, String varId) throws SQLException {
        ProcessDO proc = getPersistedProcessObject(procId);
        if (proc == null) return new ProcessDataDO[0];
        ProcessDataQuery q = new ProcessDataQuery();
        q.setQueryProcess(proc);
        return Arrays.stream(q.getDOArray()).filter(d -> varId.equals(d.getVariableDefinitionId()))
                .toArray(ProcessDataDO[]::new);
    }

    private static <T> T first(T[] rows) {
        return rows.length > 0 ? rows[0] : null;
    }
}
