package com.lutris.appserver.server.sql.standard;

import com.lutris.appserver.server.sql.ObjectId;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.instancepersistence.DODSPersistentManager;

/**
 * Stands in for the workflow engine's persistence layer: hands out object ids from blocks reserved
 * in table ObjectId, so ids stay unique across runs. The maps are keyed by logical database name;
 * null names the default database.
 */
public class StandardObjectIdAllocator {
    private static final int BLOCK_SIZE = 100;

    // Next id to hand out, and the end (exclusive) of the reserved block
    private final Map<String, BigDecimal> next = new HashMap<>();
    private final Map<String, BigDecimal> max = new HashMap<>();
    // First id of a database that has no row in ObjectId yet
    private final String oidMinValue = "1000000";

    public synchronized ObjectId allocate() throws SQLException {
        BigDecimal id = next.get(null);
        if (id == null || id.compareTo(max.get(null)) >= 0) {
            updateCache(null);
            id = next.get(null);
        }
        next.put(null, id.add(BigDecimal.ONE));
        return new ObjectId(id);
    }

    private synchronized void updateCache(String dbName) throws SQLException {
        BigDecimal end = DODSPersistentManager.reserve("ObjectId", dbName == null ? "default" : dbName,
                new BigDecimal(oidMinValue), BLOCK_SIZE);
        next.put(dbName, end.subtract(BigDecimal.valueOf(BLOCK_SIZE)));
        max.put(dbName, end);
    }
}
