package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.prefs.Preferences;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.controlsfx.control.PopOver;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.RoastFilters;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelviria.roastingintelligence.ui.components.TicketPanel;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.util.model.Unit;

/**
 * Login, synchronizing, tasks, support tickets, batch editing, marking a reference and the machine
 * change of the preferences, run in the program against the
 * web-service stand-in; each checks what reaches the stand-in's data.
 */
class ServerJobsTest {

    @Test
    void storedCredentialsLogInByThemselves() throws Exception {
        AppHarness app = AppHarness.start();
        try {
            // The checkbox is looked up and changed only after it exists, and only on the JavaFX
            // thread.
            AppHarness.waitUntil(() -> app.lookup("#rememberMeCheckbox") != null);
            assertNotNull(((Hyperlink) app.lookup("#passwordForgottenLink")).getOnAction());
            AppHarness.fx(() -> {
                ((CheckBox) app.lookup("#rememberMeCheckbox")).setSelected(true);
                return null;
            });
            app.login(AppHarness.USER, AppHarness.PASSWORD);
            AppHarness.waitUntil(() -> app.lookup(".main-panel") != null);
            // what the shutdown hook stores (the harness stops without it)
            new PreferencesStore(Preferences.userRoot().node(RoastingIntelligenceApp.createSettingsPath(app.instance())), app.model()).save();
        } catch (Throwable ex) {
            app.close();
            throw ex;
        }
        try (AppHarness next = app.restart()) {
            AppHarness.waitUntil(() -> next.lookup(".main-panel") != null);
            // The password comes back in the restarted model without a new login, so it was read
            // from what was saved above.
            assertEquals(AppHarness.PASSWORD, next.model().getPassword());
        }
    }

    @Test
    void syncButtonSendsTheOutboxAndLoadsTheData() throws Exception {
        try (AppHarness app = loggedIn(false)) {
            // The sync time before the button is pressed; the wait below needs it to grow and the
            // dialog to be gone, which marks the end of the sync.
            long synced = app.model().getSyncTime();
            app.model().persistRoast(roast());
            AppHarness.fx(() -> {
                ((Button) app.lookup("#syncButton")).fire();
                return null;
            });
            AppHarness.waitUntil(() -> app.model().getSyncTime() > synced && app.dialog() == null);
            assertEquals(0, app.model().getOutboxDirectory().listFiles(RoastFilters.FILE_FILTER).length);
            // After the sync the roast sits in the sent directory instead of the outbox, and the
            // first file there is the roast persisted above.
            File[] sent = app.model().getSentDirectory().listFiles(RoastFilters.FILE_FILTER);
            // the sent copy carries the server's id and the roasted lot the server made of it
            Roast roast = app.model().getRoastPersister().read(sent[0]);
            JsonNode stored = serverRoast(app, roast.getId());
            assertEquals(stored.path("lot").path("idTag").asText(), roast.getLot().getIdTag());
            assertTrue(app.model().getLots().containsKey(roast.getLot().getId()));
            assertEquals(1, app.model().getScheduledRoasts().size());
        }
    }

    @Test
    void editedTaskIsSent() throws Exception {
        try (AppHarness app = loggedIn(false)) {
            AppHarness.waitUntil(() -> ((Parent) app.lookup(".tasks-panel")).lookup(".check-box") != null);
            AppHarness.fx(() -> {
                ((CheckBox) ((Parent) app.lookup(".tasks-panel")).lookup(".check-box")).fire();
                return null;
            });
            AppHarness.waitUntil(() -> data(app).path("tasks").get(0).path("done").asBoolean());
        }
    }

    @Test
    void supportTicketSendsTheZippedLogs() throws Exception {
        try (AppHarness app = loggedIn(false)) {
            // The popover is read from the controller's private ticketPopOver field right after
            // the button fires, inside the same fx call.
            TicketPanel panel = (TicketPanel) AppHarness.fx(() -> {
                ((Button) app.lookup("#supportButton")).fire();
                return ((PopOver) field(app.controller(), "ticketPopOver")).getContentNode();
            });
            AppHarness.fx(() -> {
                ((TextField) panel.lookup(".text-field")).setText("Chart freezes");
                ((TextArea) panel.lookup(".text-area")).setText("After five minutes");
                return null;
            });
            // Submit goes through Platform.runLater without waiting, and the dialog that follows
            // is awaited instead.
            Platform.runLater(panel.getSubmitButton()::fire);
            AppHarness.waitUntil(() -> app.dialog() != null);
            JsonNode ticket = data(app).path("tickets").get(0);
            assertEquals("Chart freezes", ticket.path("subject").asText());
            assertTrue(app.dialog().getContentText().contains("(#" + ticket.path("id").asText() + ")"));
            try (ZipFile zip = new ZipFile(new File(app.serverDir(), "tickets/" + ticket.path("id").asText() + ".zip"))) {
                assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith(".log")));
            }
            // Answering the dialog lets the harness close without a window left open.
            app.answer(ButtonType.OK);
        }
    }

    @Test
    void editedBatchIsSent() throws Exception {
        try (AppHarness app = loggedIn(true)) {
            ListCell<?> cell = roastCell(app);
            Roast roast = (Roast) cell.getItem();
            AppHarness.fx(() -> {
                // A synthetic primary-button event with click count 2, a double click; the nine
                // false flags are the modifier and button states, synthesized and popupTrigger,
                // true is stillSincePress and there is no pick result.
                cell.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                        false, false, false, false, false, false, false, false, false, true, null));
                return null;
            });
            AppHarness.waitUntil(() -> app.lookup(".production-editor") != null);
            Parent editor = app.lookup(".production-editor");
            AppHarness.fx(() -> {
                ((TextArea) editor.lookup(".text-area")).setText("Edited");
                ((Button) editor.lookup(".button--primary")).fire();
                return null;
            });
            // The editor being hidden marks that the save went through.
            AppHarness.waitUntil(() -> !editor.isVisible());
            assertEquals("Edited", serverRoast(app, roast.getId()).path("notes").asText());
        }
    }

    @Test
    void markAsReferenceChangesTheProfilesReference() throws Exception {
        try (AppHarness app = loggedIn(true)) {
            ListCell<?> cell = roastCell(app);
            AppHarness.fx(() -> {
                for (MenuItem item : ((Control) cell.getGraphic()).getContextMenu().getItems()) {
                    // The item is matched by its translated text through Messages.m_, so the
                    // lookup works in whatever locale is active.
                    if (Messages.m_("Mark as reference").equals(item.getText())) {
                        item.fire();
                    }
                }
                return null;
            });
            Roast roast = (Roast) cell.getItem();
            AppHarness.waitUntil(() -> roast.getId().equals(data(app).path("references").path("1").asLong()));
            // Also waits for the local roast to get its marking date and for any dialog to close.
            AppHarness.waitUntil(() -> roast.getMarkedAsReferenceDate() != null && app.dialog() == null);
        }
    }

    @Test
    void machineChangeSyncsFirst() throws Exception {
        try (AppHarness app = AppHarness.start()) {
            app.login(AppHarness.USER, AppHarness.PASSWORD);
            // The machines must be loaded, since machineChosen picks machine 1 from them.
            AppHarness.waitUntil(() -> app.lookup(".main-panel") != null && !app.model().getMachines().isEmpty());
            app.model().persistRoast(roast());
            Stage window = machineChosen(app);
            Platform.runLater(((Button) window.getScene().lookup("#saveButton"))::fire);
            AppHarness.waitUntil(() -> !window.isShowing());
            assertEquals(0, app.model().getOutboxDirectory().listFiles(RoastFilters.FILE_FILTER).length);
            assertEquals(3, data(app).path("roasts").size());
            assertEquals(1, app.model().getScheduledRoasts().size());
        }
    }

    @Test
    void machineChangeWithoutConnectionKeepsTheOldMachine() throws Exception {
        try (AppHarness app = AppHarness.start()) {
            app.login(AppHarness.USER, AppHarness.PASSWORD);
            AppHarness.waitUntil(() -> app.lookup(".main-panel") != null && !app.model().getMachines().isEmpty());
            Stage window = machineChosen(app);
            app.server().stop();
            Platform.runLater(((Button) window.getScene().lookup("#saveButton"))::fire);
            String error = Messages.m_("You can only change to a machine with an active internet connection.");
            AppHarness.waitUntil(() -> app.dialog() != null && error.equals(app.dialog().getContentText()));
            app.answer(ButtonType.OK);
            // The selected machine id stays null and the window stays open.
            assertNull(app.model().getPreferences().getSelectedMachineId());
            assertTrue(window.isShowing());
        }
    }

    /** The program logged in with machine 1 stored; with a roast in the outbox that the login sends. */
    private static AppHarness loggedIn(boolean withRoast) throws Exception {
        AppHarness app = AppHarness.start();
        // The machine id is set before login.
        app.model().getPreferences().setSelectedMachineId(1L);
        if (withRoast) {
            app.model().persistRoast(roast());
        }
        app.login(AppHarness.USER, AppHarness.PASSWORD);
        // Waits for the scheduled roasts and, when a roast was added, for its uploaded cell, so
        // callers can use roastCell at once.
        AppHarness.waitUntil(() -> app.lookup(".main-panel") != null && !app.model().getScheduledRoasts().isEmpty()
                && (!withRoast || roastCell(app) != null));
        return app;
    }

    /** Account &gt; Preferences with machine 1 chosen (its preferences loaded); answers the window. */
    private static Stage machineChosen(AppHarness app) throws Exception {
        PreferencesWindowController prefs = (PreferencesWindowController) field(app.controller(), "preferencesController");
        AppHarness.fx(() -> {
            ((MenuBar) app.lookup(".menu-bar")).getMenus().get(0).getItems().get(1).fire();
            prefs.setMachine(app.model().getMachines().get(1L));
            return null;
        });
        // A non-empty channel list marks that the machine's preferences have loaded.
        AppHarness.waitUntil(() -> app.dialog() == null && !prefs.getChannels().isEmpty());
        return (Stage) field(app.controller(), "preferencesWindow");
    }

    /** The production list's cell of an uploaded roast, or null. */
    private static ListCell<?> roastCell(AppHarness app) throws Exception {
        return AppHarness.fx(() -> {
            for (Node node : ((Parent) app.lookup("#productionList")).lookupAll(".list-cell")) {
                Object item = ((ListCell<?>) node).getItem();
                if (item instanceof Roast && ((Roast) item).getLot().getId() != null) {
                    return (ListCell<?>) node;
                }
            }
            return null;
        });
    }

    /** A finished roast of profile 1 from green lot stock, as the finish panel saves it. */
    private static Roast roast() {
        Roast roast = new Roast();
        roast.setLot(new Lot());
        roast.setProfile(1L);
        roast.setMachine(1L);
        roast.setStartDate(new Date());
        // The end is 600000 ms (10 minutes) after the start, and the weights go from 10 kg to 8.5
        // kg.
        roast.setEndDate(new Date(roast.getStartDate().getTime() + 600000));
        roast.setStartWeight(new Measure(10, Unit.KG));
        roast.setEndWeight(new Measure(8.5, Unit.KG));
        return roast;
    }

    private static JsonNode data(AppHarness app) throws Exception {
        return new ObjectMapper().readTree(new File(app.serverDir(), "data.json"));
    }

    private static JsonNode serverRoast(AppHarness app, Long id) throws Exception {
        for (JsonNode roast : data(app).path("roasts")) {
            if (roast.path("id").asLong() == id) {
                return roast;
            }
        }
        // Null when no stored roast has the id.
        return null;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the owner's own class, not inherited
        // ones; setAccessible opens private ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
