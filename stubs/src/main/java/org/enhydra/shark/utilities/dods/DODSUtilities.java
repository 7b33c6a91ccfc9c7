package org.enhydra.shark.utilities.dods;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.instancepersistence.DODSPersistentManager;

/**
 * Stands in for the workflow engine's persistence utilities: per-name counters whose values are
 * reserved in blocks in table SHKCounters.
 */
public final class DODSUtilities {
    private static final int BLOCK_SIZE = 100;

    // For each counter name: the first value of the reserved block, its last value, and the value
    // the database counter now stands at (the start of the next block)
    private static final Map<String, BigDecimal> counterCachesCurrent = new HashMap<>();
    private static final Map<String, BigDecimal> counterCachesMax = new HashMap<>();
    private static final Map<String, BigDecimal> counterCachesNext = new HashMap<>();

    private static synchronized void updateCaches(String objectName) throws SQLException {
        BigDecimal end = DODSPersistentManager.reserve("SHKCounters", objectName, BigDecimal.ONE, BLOCK_SIZE);
        counterCachesCurrent.put(objectName, end.subtract(BigDecimal.valueOf(BLOCK_SIZE)));
        counterCachesMax.put(objectName, end.subtract(BigDecimal.ONE));
        counterCachesNext.put(objectName, end);
    }

    private DODSUtilities() {}
}
