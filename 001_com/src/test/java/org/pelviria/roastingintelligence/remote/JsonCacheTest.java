/*
 * Round-trips an AppModel's machines, profiles and lots through JsonCache in a temporary folder.
 * One model is filled and saved, then a fresh model with the same version is loaded from that
 * folder. The test compares values that need nested or typed handling: the channel array, measures
 * with units, and lot transactions.
 */
package org.pelviria.roastingintelligence.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;

import com.pelviria.util.model.Unit;

class JsonCacheTest {

    /**
     * JUnit creates this folder before the test and deletes it afterwards.
     */
    @TempDir
    File dir;

    @Test
    void saveThenLoadKeepsMachinesProfilesAndLots() throws Exception {
        AppModel model = new AppModel(new Version("5.2.0"));
        model.setMachines(Map.of(1L, new Machine(1L, "S1", "Hall", "Roaster 15", new String[] { "beanTemperature", "gas" })));
        Profile profile = new Profile(4L, "Espresso");
        profile.setBatchSize(new Measure(12, Unit.KG));
        model.setProfiles(Map.of(4L, profile));
        Lot lot = new Lot(9L, "Blend");
        lot.setIdTag("PR-9");
        lot.getSources().add(new LotTransaction(2L, new Measure(4, Unit.KG)));
        model.setLots(Map.of(9L, lot));
        new JsonCache(dir).save(model);

        // A second JsonCache over the same folder shows that the data comes from the saved files
        // and not from state held by the first cache.
        AppModel loaded = new AppModel(new Version("5.2.0"));
        new JsonCache(dir).load(loaded);
        assertArrayEquals(new String[] { "beanTemperature", "gas" }, loaded.getMachines().get(1L).getChannels());
        assertEquals("Roaster 15", loaded.getMachines().get(1L).getName());
        assertEquals(12, loaded.getProfiles().get(4L).getBatchSize().getAmount());
        Lot loadedLot = loaded.getLots().get(9L);
        assertEquals("PR-9", loadedLot.getIdTag());
        // getLot returns the id 2 given to the LotTransaction, and the weight keeps its KG unit.
        assertEquals(2L, loadedLot.getSources().get(0).getLot());
        assertEquals(Unit.KG, loadedLot.getSources().get(0).getWeight().getUnit());
    }
}
