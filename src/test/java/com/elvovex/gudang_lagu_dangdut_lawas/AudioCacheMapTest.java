/*
 * Checks two rules of the cache map directly, without a service. Eviction past capacity takes the
 * least recently used entry. Merging another map adds the entries that are missing and adopts
 * downloaded files, while keeping entries that already have a file of their own.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void usingAnItemKeepsItPastTheCapacity() {
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setState("a", CacheItem.CacheStatus.READY);
        map.setState("b", CacheItem.CacheStatus.READY);
        // Touching a with a progress update makes b the least recently used, so adding c to the
        // two-entry map evicts b and not a.
        map.setProgress("a", 10);
        map.setState("c", CacheItem.CacheStatus.READY);
        assertTrue(map.contains("a"));
        assertFalse(map.contains("b"));
        assertTrue(map.contains("c"));
    }

    @Test
    public void mergeTakesMissingItemsAndDownloadsButKeepsItsOwnFiles() {
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setState("x", CacheItem.CacheStatus.READY);
        own.setFlag("y", true);
        own.setState("y", CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFlag("x", true);
        other.setState("x", CacheItem.CacheStatus.DOWNLOADED);
        other.setState("y", CacheItem.CacheStatus.ERROR);
        other.setState("z", CacheItem.CacheStatus.QUEUED);

        own.mergeFrom(other);
        // Changed after the merge to show that own holds its own copy of x rather than sharing the
        // other map's item.
        other.setState("x", CacheItem.CacheStatus.ERROR);

        assertTrue(own.hasFile("x"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, own.getState("x"));
        assertTrue(own.hasFile("y"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, own.getState("y"));
        assertEquals(CacheItem.CacheStatus.QUEUED, own.getState("z"));
    }
}
