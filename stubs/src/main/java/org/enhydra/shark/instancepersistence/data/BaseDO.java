package org.enhydra.shark.instancepersistence.data;

import com.lutris.appserver.server.sql.ObjectId;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.enhydra.shark.instancepersistence.DODSPersistentManager;

/**
 * Stands in for the workflow engine's data objects: a row with an object id and a version. A new
 * object takes its oid from the id allocator and is not persistent until saved.
 */
public abstract class BaseDO {
    protected boolean persistent;
    protected boolean dirty = true;
    protected final ObjectId oid;
    protected int version;

    protected BaseDO() throws SQLException {
        oid = DODSPersistentManager.allocator().allocate();
    }

    protected BaseDO(ResultSet rs) throws SQLException {
        oid = new ObjectId(rs.getBigDecimal("oid"));
        version = rs.getInt("version");
        persistent = true;
        dirty = false;
    }

    public boolean isVirgin() {
        return !persistent;
    }

    public ObjectId get_OId() {
        return oid;
    }

    public int get_Version() {
        return version;
    }

    public int get_NewVersion() {
        return version + 1;
    }

    protected static int execute(String sql, Object... params) throws SQLException {
        try (Connection c = DODSPersistentManager.connection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            return ps.executeUpdate();
        }
    }

    /** Inserts this new object as a row of table (SHKProcesses or SHKActivities) with the given Id. */
    protected void insertEntity(String table, String id) throws SQLException {
        execute("INSERT INTO " + table + " (Id, oid, version) VALUES (?, ?, 0)", id, oid.toBigDecimal());
        persistent = true;
        dirty = false;
    }
}
