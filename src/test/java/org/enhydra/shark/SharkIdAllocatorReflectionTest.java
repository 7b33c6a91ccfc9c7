package org.enhydra.shark;

import static org.enhydra.shark.SharkIdAllocatorReflection.allocatorMax;
import static org.enhydra.shark.SharkIdAllocatorReflection.allocatorNext;
import static org.enhydra.shark.SharkIdAllocatorReflection.allocatorOidMinValue;
import static org.enhydra.shark.SharkIdAllocatorReflection.allocatorUpdateCache;
import static org.enhydra.shark.SharkIdAllocatorReflection.counterCachesCurrent;
import static org.enhydra.shark.SharkIdAllocatorReflection.counterCachesMax;
import static org.enhydra.shark.SharkIdAllocatorReflection.counterCachesNext;
import static org.enhydra.shark.SharkIdAllocatorReflection.dodsUpdateCaches;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lutris.appserver.server.sql.standard.StandardObjectIdAllocator;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.UUID;

import org.enhydra.shark.instancepersistence.DODSPersistentManager;
import org.junit.jupiter.api.Test;

/**
 * The id-allocator handles, called from package org.enhydra.shark as the engine does, against the
 * stand-in's live allocator and counters.
 */
class SharkIdAllocatorReflectionTest {

    @Test
    void handlesReadAndDriveTheLiveAllocator() throws Exception {
        assertTrue(Engine.CONTEXT.isActive());
        StandardObjectIdAllocator allocator = DODSPersistentManager.allocator();
        // Allocating first ensures a block is reserved; if this returns 1000042, next reads
        // 1000043.
        BigDecimal id = allocator.allocate().toBigDecimal();
        assertEquals(id.add(BigDecimal.ONE), allocatorNext(allocator).get(null));
        assertEquals("1000000", allocatorOidMinValue(allocator));

        // The stored end grows by 100 per reservation. So after a block ending at max 1000100, the
        // refresh starts at 1000100; reservations made elsewhere in between only push it higher,
        // hence >= rather than equality.
        BigDecimal max = (BigDecimal) allocatorMax(allocator).get(null);
        allocatorUpdateCache(allocator);

        BigDecimal next = (BigDecimal) allocatorNext(allocator).get(null);
        assertTrue(next.compareTo(max) >= 0);
        assertEquals(next.add(BigDecimal.valueOf(100)), allocatorMax(allocator).get(null));
        // The fresh block is still unused, so allocate hands out its start.
        assertEquals(next, allocator.allocate().toBigDecimal());
    }

    @Test
    void handlesReadAndDriveTheCounterCaches() throws Exception {
        assertTrue(Engine.CONTEXT.isActive());
        String name = "counter-" + UUID.randomUUID();
        dodsUpdateCaches(name);
        dodsUpdateCaches(name);

        // Two blocks of 100 were reserved, and the values are those of the second: start 101, last
        // 200, next 201.
        assertEquals(BigDecimal.valueOf(101), counterCachesCurrent().get(name));
        assertEquals(BigDecimal.valueOf(200), counterCachesMax().get(name));
        assertEquals(BigDecimal.valueOf(201), counterCachesNext().get(name));
    }

    @Test
    void anExceptionOfTheInvokedMethodComesOutAsItself() {
        // assertThrows wants a SQLException or a subclass, so an exception still wrapped by the
        // reflective call would fail it.
        assertTrue(Engine.CONTEXT.isActive());
        // Too long for the counter's name column
        assertThrows(SQLException.class, () -> dodsUpdateCaches("x".repeat(101)));
    }
}
