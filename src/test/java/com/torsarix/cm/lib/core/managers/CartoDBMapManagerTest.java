/*
 * Checks the map manager's hotspot queries and its offline copies. Area and nearest-hotspot
 * searches answer through callbacks, so each test stores the answer in an AtomicReference and
 * waits until it is set. Offline saving fetches an area's hotspots and stores them under a region
 * name in SQLite; later calls list, read and delete by that name, either on a fresh manager or on
 * the same one. The fixed Madrid area is small enough to be accepted, while a much wider one is
 * refused at once with a MapException.
 */
package com.torsarix.cm.lib.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.torsarix.cm.lib.core.beans.Hotspot;
import com.torsarix.cm.lib.core.beans.HotspotArea;
import com.torsarix.cm.lib.core.beans.OfflineRegion;
import com.torsarix.cm.lib.core.exceptions.MapException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

/** C2: hotspots of an area from the map SQL stand-in, nearest hotspot, offline regions in SQLite. */
@RunWith(RobolectricTestRunner.class)
public class CartoDBMapManagerTest extends StandInTest {

    /**
     * Spans 0.03 degrees of latitude and 0.04 of longitude, the area the tests expect the server
     * to answer with five hotspots.
     */
    private static final HotspotArea MADRID = new HotspotArea(40.43, -3.68, 40.40, -3.72);

    private List<Hotspot> hotspots(HotspotArea area) throws Exception {
        // The callback may run on another thread, so the list is passed back through an
        // AtomicReference and the caller waits until it is set.
        final AtomicReference<List<Hotspot>> result = new AtomicReference<>();
        new CartoDBMapManager(context).getHotspots(area, result::set);
        await(() -> result.get() != null);
        return result.get();
    }

    private static TreeSet<String> ids(List<Hotspot> hotspots) {
        // A sorted set makes the check independent of the order in which the server returns
        // hotspots.
        TreeSet<String> ids = new TreeSet<>();
        for (Hotspot hotspot : hotspots) {
            ids.add(hotspot.getID());
        }
        return ids;
    }

    @Test
    public void hotspotsOfAnAreaAreTheActiveNetworkSpotsInsideIt() throws Exception {
        List<Hotspot> hotspots = hotspots(MADRID);

        // 1006 is inactive, 1007 is not a network spot, 1008 lies outside the area
        assertEquals("[1001, 1002, 1003, 1004, 1005]", ids(hotspots).toString());
        // Index 1 is the second hotspot as returned, which the assertion requires to be 1002; its
        // tid 4 and bid 601 must come through unchanged.
        Hotspot hotel = hotspots.get(1);
        assertEquals("1002", hotel.getID());
        assertEquals(40.418, hotel.getLatitude(), 1e-9);
        assertEquals(-3.7, hotel.getLongitude(), 1e-9);
        assertEquals(4, hotel.getTid());
        assertEquals(601, hotel.getBid());
    }

    @Test(expected = MapException.class)
    public void tooWideAnAreaIsRefused() throws Exception {
        // This area spans 0.2 degrees each way, five to seven times the Madrid area, and
        // getHotspots throws from the call itself.
        new CartoDBMapManager(context).getHotspots(new HotspotArea(40.6, -3.5, 40.4, -3.7), result -> { });
    }

    @Test
    public void nearestHotspotIsSearchedAroundTheLocation() throws Exception {
        Location here = new Location("test");
        // This point is 0.0001 degrees of latitude and 0.0003 of longitude from hotspot 1002.
        here.setLatitude(40.4179);
        here.setLongitude(-3.7003);
        final AtomicReference<Hotspot> nearest = new AtomicReference<>();
        final AtomicReference<Boolean> found = new AtomicReference<>();

        // With a null type list the search has no business-type filter; the callback reports
        // whether a hotspot was found along with the hotspot.
        new CartoDBMapManager(context).getNearestHotspot(here, null, (success, hotspot) -> {
            nearest.set(hotspot);
            found.set(success);
        });
        await(() -> found.get() != null);

        assertTrue(found.get());
        assertEquals("1002", nearest.get().getID());
    }

    @Test
    public void nearestHotspotOfTheGivenBusinessTypes() throws Exception {
        Location here = new Location("test");
        here.setLatitude(40.4179);
        here.setLongitude(-3.7003);
        final AtomicReference<Hotspot> nearest = new AtomicReference<>();

        // 1002 (a hotel) is nearer, but only residential access points (1001) are asked for
        new CartoDBMapManager(context).getNearestHotspot(here, Arrays.asList(1001), (success, hotspot) -> nearest.set(hotspot));
        await(() -> nearest.get() != null);

        assertEquals("1001", nearest.get().getID());
    }

    @Test
    public void offlineRegionIsSavedListedReadAndDeleted() throws Exception {
        final AtomicReference<OfflineSaveResult> saved = new AtomicReference<>();
        // Saving reports its outcome through the callback. The next steps use a fresh manager, so
        // the region must come from the database rather than from memory.
        new CartoDBMapManager(context).saveOfflineHotspots("Madrid", MADRID, saved::set);
        await(() -> saved.get() != null);
        assertEquals(OfflineSaveResult.OFFLINE_SAVE_RESULT_SUCCESS, saved.get());

        CartoDBMapManager manager = new CartoDBMapManager(context);
        assertTrue(manager.existsAreaName("Madrid"));
        List<OfflineRegion> regions = manager.getOfflineRegions();
        assertEquals(1, regions.size());
        assertEquals("Madrid", regions.get(0).getName());
        // The region records how many hotspots it saved: five, the same as the area query.
        assertEquals(5, regions.get(0).getNumHotspots());
        List<Hotspot> spots = manager.getOfflineHotspots("Madrid");
        assertEquals(5, spots.size());
        // The first stored hotspot comes back with its coordinates intact to within 1e-9.
        assertEquals(-3.7038, spots.get(0).getLongitude(), 1e-9);
        assertEquals(40.4168, spots.get(0).getLatitude(), 1e-9);

        // After the delete, a fresh manager finds no name and no regions, and returns null rather
        // than an empty list for the region's hotspots.
        manager.deleteOfflineHotspots("Madrid");
        manager = new CartoDBMapManager(context);
        assertFalse(manager.existsAreaName("Madrid"));
        assertTrue(manager.getOfflineRegions().isEmpty());
        assertNull(manager.getOfflineHotspots("Madrid"));
    }

    @Test
    public void oneManagerKeepsWorkingAfterSavingAndDeleting() throws Exception {
        // Saving, checking and deleting all on one instance shows it sees its own save and delete,
        // as fresh instances do.
        CartoDBMapManager manager = new CartoDBMapManager(context);
        final AtomicReference<OfflineSaveResult> saved = new AtomicReference<>();
        manager.saveOfflineHotspots("Madrid", MADRID, saved::set);
        await(() -> saved.get() != null);

        assertTrue(manager.existsAreaName("Madrid"));
        manager.deleteOfflineHotspots("Madrid");
        assertTrue(manager.getOfflineRegions().isEmpty());
    }

    @Test
    public void areaWithoutHotspotsIsNotSaved() throws Exception {
        final AtomicReference<OfflineSaveResult> saved = new AtomicReference<>();
        // An area with no hotspots gives the without-hotspots result, and no region is written
        // under its name.
        new CartoDBMapManager(context).saveOfflineHotspots("Sea", new HotspotArea(38.05, 0.05, 38.0, 0.0), saved::set);
        await(() -> saved.get() != null);

        assertEquals(OfflineSaveResult.OFFLINE_SAVE_RESULT_AREA_WITHOUT_HOTSPOTS, saved.get());
        assertFalse(new CartoDBMapManager(context).existsAreaName("Sea"));
    }

    @Test(expected = MapException.class)
    public void deletingAnUnknownRegionFails() throws Exception {
        // Deleting a name that was never saved throws a MapException instead of doing nothing.
        new CartoDBMapManager(context).deleteOfflineHotspots("Nowhere");
    }
}
