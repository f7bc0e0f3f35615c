/*
 * The test logs in through AppHarness and reads the controller's private preferences fields by
 * reflection. It picks the first machine, then checks the reset-hints button. It saves twice:
 * first with a Y minimum the check rejects, answering the dialog with OK, then with a valid one.
 * Outbox files and settings listener calls are checked after each save.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.MenuBar;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.Machine;

import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;

/**
 * Saving the preferences checks them first (min &lt; max keeps the window open and writes
 * nothing), a machine change syncs, then preferences.json and machine.json go to the outbox and
 * every settings listener hears of it.
 */
class PreferencesSaveTest {

    @Test
    void saveChecksSyncsWritesTheOutboxAndNotifies() throws Exception {
        try (AppHarness app = AppHarness.start()) {
            app.login(AppHarness.USER, AppHarness.PASSWORD);
            // Waits for machines as well as the main panel, since the test takes the first machine
            // from the model.
            AppHarness.waitUntil(() -> app.lookup(".main-panel") != null && !app.model().getMachines().isEmpty());
            JavaFxController controller = app.controller();
            PreferencesWindowController prefs = (PreferencesWindowController) field(controller, "preferencesController");
            Stage window = (Stage) field(controller, "preferencesWindow");
            // The save runs on the FX thread while the test thread reads this list, so a
            // thread-safe list is used.
            List<AppModel> notified = new CopyOnWriteArrayList<>();
            app.model().addSettingsListener(notified::add);
            File outbox = app.model().getOutboxDirectory();
            Machine machine = app.model().getMachines().values().iterator().next();

            // Account > Preferences, then the user picks the machine (its preferences load)
            AppHarness.fx(() -> {
                ((MenuBar) app.lookup(".menu-bar")).getMenus().get(0).getItems().get(1).fire();
                prefs.setMachine(machine);
                return null;
            });
            // Choosing a machine may show a dialog while its preferences load. The wait ends only
            // once that dialog is gone and channels are present, so the save sees a loaded
            // machine.
            AppHarness.waitUntil(() -> app.dialog() == null && !prefs.getChannels().isEmpty());
            Button save = (Button) window.getScene().lookup("#saveButton");
            // "Reset productivity hints" forgets the hints shown
            app.model().getHints().add("startHint");
            AppHarness.fx(() -> {
                ((Button) window.getScene().lookup("#resetHintsButton")).fire();
                return null;
            });
            assertTrue(app.model().getHints().isEmpty());

            AppHarness.fx(() -> {
                // A Y-axis minimum of 300 is a value the save's check rejects.
                prefs.setChartYAxisMin(300);
                return null;
            });
            Platform.runLater(save::fire);
            // OK closes the dialog the rejected save shows. After that the window is still open,
            // neither file is written, and no listener is called.
            app.answer(ButtonType.OK);
            assertTrue(window.isShowing());
            assertFalse(new File(outbox, "preferences.json").exists());
            assertFalse(new File(outbox, "machine.json").exists());
            assertTrue(notified.isEmpty());

            AppHarness.fx(() -> {
                prefs.setChartYAxisMin(60);
                return null;
            });
            Platform.runLater(save::fire);
            // With 60 the save goes through and the window closes.
            AppHarness.waitUntil(() -> !window.isShowing());
            assertEquals(machine.getId(), app.model().getPreferences().getSelectedMachineId());
            assertEquals(60, app.model().getPreferences().getMinTemp());
            assertTrue(new File(outbox, "preferences.json").isFile());
            assertTrue(new File(outbox, "machine.json").isFile());
            // Exactly one notification arrives, carrying the model itself.
            assertEquals(List.of(app.model()), notified);
        }
    }

    /**
     * getDeclaredField looks only at the object's own class, so the name must be declared on that
     * class and not on a superclass.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
