/*
 * Tests SwingController without a window. Each test builds an AppModel over a JUnit temporary
 * directory and a CsarConnection made with a dynamic proxy. The tests check log packing into a
 * zip, the text summary of a roast, and the merging of local and server roasts. The default locale
 * is forced to English for the class so that the summary's labels and number formats match the
 * expected strings.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.FilePersister;

import com.pelviria.util.model.Unit;

class SwingControllerTest {

    /**
     * Holds the default locale from before the tests so restore can put it back.
     */
    private static Locale _locale;

    @TempDir
    Path _dir;

    @BeforeAll
    static void english() {
        _locale = Locale.getDefault();
        Locale.setDefault(Locale.ENGLISH);
    }

    @AfterAll
    static void restore() {
        Locale.setDefault(_locale);
    }

    /** A controller over a model in the temp dir whose server answers the given roasts (or fails). */
    private SwingController controller(AppModel appModel, List<Roast> serverRoasts) {
        // Every method called on the proxy returns serverRoasts, or throws IllegalStateException
        // when that list is null, which the offline case below relies on.
        CsarConnection connection = (CsarConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { CsarConnection.class }, (proxy, method, args) -> {
                    if (serverRoasts == null) {
                        throw new IllegalStateException("offline");
                    }
                    return serverRoasts;
                });
        // Preferences live in the user preference node swing-test, outside the temporary
        // directory.
        return new SwingController(new PreferencesStore(Preferences.userRoot().node("swing-test"), appModel), appModel,
                connection);
    }

    private AppModel appModel() throws Exception {
        AppModel appModel = new AppModel(new Version("1.0"));
        appModel.setDataDirectory(_dir.toString());
        return appModel;
    }

    private static Roast roast(long start, boolean synced) {
        Roast roast = new Roast();
        roast.setStartDate(new Date(start));
        // a roast the server knows has an id
        roast.setId(synced ? start : null);
        return roast;
    }

    @Test
    void packFilesZipsTheLogFiles() throws Exception {
        AppModel appModel = appModel();
        Path log = Files.createDirectories(_dir.resolve("log"));
        Files.writeString(log.resolve("ri.0.log"), "started", StandardCharsets.UTF_8);
        Files.writeString(Files.createDirectories(log.resolve("old")).resolve("ri.1.log"), "older");
        File zip = _dir.resolve("ri.log.zip").toFile();

        // Both the top log file and the one in log/old must be packed, with entry names relative
        // to the log directory and contents unchanged.
        controller(appModel, List.of()).packFiles(zip);

        Set<String> names = new TreeSet<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                names.add(entry.getName() + "=" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(Set.of("old/ri.1.log=older", "ri.0.log=started"), names);
    }

    @Test
    void summaryNamesProfileWeightsAndTimes() throws Exception {
        AppModel appModel = appModel();
        appModel.setProfiles(Map.of(7L, new Profile(7L, "Ethiopia")));
        Roast roast = roast(0, false);
        roast.setProfile(7L);
        roast.setLot(new Lot(3L, "Sidamo"));
        roast.setEndDate(new Date(600000));
        roast.setStartWeight(new Measure(10, Unit.KG));
        roast.setEndWeight(new Measure(8.5, Unit.KG));
        roast.getComments().add(new RoastingComment(480000L, "firstCrack", null));
        roast.getComments().add(new RoastingComment(500000L, null, "smoke"));

        // Weight loss is (10 − 8.5) / 10 = 15.0 %; the end at 600000 ms gives 10:00 and the
        // firstCrack comment at 480000 ms gives 8:00, while the untyped smoke comment adds no
        // line.
        List<String> summary = controller(appModel, List.of()).createSummary(roast);

        assertEquals(List.of("Profile: Ethiopia", "Lot: Sidamo", "Weight (Start / End / Loss): 10.00 kg / 8.50 kg / 15.0 %",
                "Roasting time: 10:00", "First crack: 8:00"), summary);
    }

    @Test
    void completedRoastsJoinLocalAndServerRoastsOnceEach() throws Exception {
        AppModel appModel = appModel();
        FilePersister persister = new FilePersister(new Version("1.0"), appModel.getOutboxDirectory(),
                appModel.getSentDirectory());
        appModel.setRoastPersister(persister);
        Machine machine = new Machine(1L, "", "", "M", null);
        appModel.setMachines(Map.of(1L, machine));
        appModel.setSelectedMachine(machine);
        persister.persist(roast(1000, false));
        persister.persist(roast(2000, true));

        // Local roasts at 1000 (unsynced) and 2000 (synced, id 2000) meet server roasts 2000 and
        // 3000; the roast with id 2000 appears once and the list runs from the newest start.
        List<Roast> roasts = controller(appModel, List.of(roast(2000, true), roast(3000, true))).getCompletedRoasts();
        assertEquals(List.of(3000L, 2000L, 1000L), roasts.stream().map(r -> r.getStartDate().getTime()).toList());

        // offline: the local roasts are still listed
        assertEquals(2, controller(appModel, null).getCompletedRoasts().size());
    }
}
