/*
 * Drives the running program through AppHarness to check several things: the production list and
 * its bulk selection, bulk printing, the batch-info window, the Swing roasts and measurement-value
 * windows, and the keyboard-shortcuts dialog. setUp starts the harness with preferences holding a
 * started PLC source's port, logs in and waits for scheduled roasts. It then persists one roast of
 * its own and waits until the list shows it. All tests share the harness, the main panel
 * controller read by reflection, and the server directory whose data.json gives the expected roast
 * counts. JavaFX work goes through AppHarness.fx, Swing work through swing, and waiting through
 * AppHarness.waitUntil or waitSwing.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.ui.CurvesFrame;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.SwingUtil;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelviria.roastingintelligence.ui.JavaFxApplicationState;
import com.pelviria.roastingintelligence.ui.JavaFxApplicationState.Phase;
import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.components.ProductionLabel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.util.model.Unit;


/**
 * The production list (a scheduled roast of the stand-in and a roast of today),
 * label printing, batch info, the Swing windows and the shortcuts window, in the program.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ProductionListJobsTest {

    /**
     * JSON fragment naming the PLC source factory and probe type, spliced into the channel entry
     * of PREFERENCES.
     */
    private static final String PLC = "\"sourceFactory\" : \"org.pelviria.roastingintelligence.measurement.impl.GiesenPlcSourceFactory\", \"probeType\" : \"PLC\"";
    /**
     * One bean-temperature channel at index 0; the literal PORT is replaced in setUp by the port
     * startPlc returns before the harness reads the text.
     */
    private static final String PREFERENCES = "{ \"selectedMachineId\" : 1, \"channels\" : ["
            + "{ \"name\" : \"beanTemperature\", \"index\" : 0, \"visibility\" : [ \"CHART\", \"STATUS\" ], " + PLC + " } ],"
            + "\"sourceConfigurations\" : { \"GiesenPlcSourceFactory\" : [ { \"name\" : \"host\", \"type\" : \"java.lang.String\", \"value\" : \"127.0.0.1\" },"
            + "{ \"name\" : \"port\", \"type\" : \"java.lang.Integer\", \"value\" : \"PORT\" } ] } }";

    /**
     * Directory whose data.json machineRoasts reads to count the roasts held for machine 1.
     */
    private File _serverDir;
    private AppHarness _app;
    /**
     * Taken from the controller's private field once in setUp and used by every test.
     */
    private MainPanelController _main;

    /**
     * Runs once per class, which PER_CLASS allows on an instance method, so each test sees the
     * same logged-in program and the roast added here; tests that change selection or open windows
     * undo it themselves.
     */
    @BeforeAll
    void setUp() throws Exception {
        _app = AppHarness.start(PREFERENCES.replace("PORT", String.valueOf(AppHarness.startPlc())));
        _serverDir = _app.serverDir();
        _app.login(AppHarness.USER, AppHarness.PASSWORD);
        // Both conditions are needed: the first test casts item 0 of the production list to
        // Scheduled, so at least one scheduled roast must be loaded.
        AppHarness.waitUntil(() -> _app.lookup(".main-panel") != null && !_app.model().getScheduledRoasts().isEmpty());
        // The controller's field is private, so it is read through field, which makes it
        // accessible.
        _main = (MainPanelController) field("mainPanelController").get(_app.controller());
        // a roast of today, as saving leaves it in the outbox
        Roast roast = new Roast();
        roast.setStartDate(new Date());
        // End is 600000 ms, that is ten minutes, after the start.
        roast.setEndDate(new Date(roast.getStartDate().getTime() + 600000));
        roast.setMachine(1L);
        roast.setProfile(1L);
        Lot lot = new Lot(21L, "Colombia Filter");
        // showBatchInfoOpensTheInfoWindow waits for a stage titled with this tag.
        lot.setIdTag("PR-0021");
        roast.setLot(lot);
        roast.setStartWeight(new Measure(10, Unit.KG));
        roast.setEndWeight(new Measure(8.5, Unit.KG));
        // Persisting and activating run on the FX thread; fx waits for them and returns the
        // callable's value, null here.
        AppHarness.fx(() -> {
            _app.model().persistRoast(roast);
            _app.model().activate();
            return null;
        });
        // Waits until the list shows the roast, which the last-item assertion and fireCellMenuItem
        // rely on.
        AppHarness.waitUntil(() -> _main.getProductionList().getItems().stream().anyMatch(i -> i instanceof Roast));
    }

    @AfterAll
    void tearDown() throws Exception {
        _app.close();
    }

    /** The schedule comes first; choosing it resets profile and lots, even for the profile already chosen; All selects all. */
    @Test
    void choosingAScheduleFillsProfileAndLotsAndAllSelectsEveryEntry() throws Exception {
        Scheduled scheduled = AppHarness.fx(() -> (Scheduled) _main.getProductionList().getItems().get(0));
        // Checks the order the list keeps: the schedule at index 0, the roast last.
        assertTrue(AppHarness.fx(() -> _main.getProductionList().getItems().get(_main.getProductionList().getItems().size() - 1)) instanceof Roast);
        AppHarness.fx(() -> {
            // Profile, lot 12 and weight 3 are set first so that selecting the schedule must
            // overwrite them; the profile is the schedule's own, so even an unchanged profile gets
            // reset.
            _main.getProfileSelect().getSelectionModel().select(_app.model().getProfiles().get(scheduled.getProfileId()));
            _main.resetLots(_app.model(), new Long[] { 12L });
            _main.setStartWeight(3);
            _main.getProductionList().getSelectionModel().select(scheduled);
            return null;
        });
        // After the selection the lots are the schedule's lot 11 and the start weight is 10, not
        // the 12 and 3 set above.
        assertArrayEquals(new Lot[] { _app.model().getLots().get(11L) }, AppHarness.fx(_main::getSelectedLots));
        assertEquals(10, AppHarness.fx(_main::getStartWeight).doubleValue(), 1e-9);
        assertEquals(scheduled.getId(), AppHarness.fx(() -> state().getScheduled()));

        // All selects all when nothing is selected, else it clears the selection
        AppHarness.fx(() -> {
            // Clearing first makes the next fire take the select-all branch.
            _main.getProductionList().getSelectionModel().clearSelection();
            _main.getBulkSelectButton().fire();
            return null;
        });
        // Every item is selected when the selected count equals the item count.
        assertEquals(AppHarness.fx(() -> _main.getProductionList().getItems().size()),
                AppHarness.fx(() -> _main.getProductionList().getSelectionModel().getSelectedItems().size()));
        AppHarness.fx(() -> {
            // Firing again with items selected clears the selection.
            _main.getBulkSelectButton().fire();
            return null;
        });
        assertTrue(AppHarness.fx(() -> _main.getProductionList().getSelectionModel().isEmpty()));
    }

    /** Bulk print with the schedule among the selection opens the print window for the roast (or says that there is no printer). */
    @Test
    void bulkPrintOfAllEntriesOpensThePrintWindow() throws Exception {
        // Read before printing so the poll below can test whether this stage shows.
        Stage printWindow = (Stage) field("printWindow").get(_app.controller());
        AppHarness.fx(() -> {
            _main.getProductionList().getSelectionModel().selectAll();
            _main.getBulkPrintButton().fire();
            return null;
        });
        // the Print button shows its menu; its first item prints the selection
        MenuItem printSelected = AppHarness.fx(() -> javafx.stage.Window.getWindows().stream()
                .filter(w -> w instanceof ContextMenu && w.isShowing()).map(w -> ((ContextMenu) w).getItems().get(0))
                .findFirst().orElseThrow());
        assertEquals(Messages.m_("Print selected"), printSelected.getText());
        // Queued on the FX thread without waiting for it; the menu is hidden before the item
        // fires, and the poll below watches for either outcome.
        Platform.runLater(() -> {
            printSelected.getParentPopup().hide();
            printSelected.fire();
        });
        // Which outcome occurs depends on whether the machine running the test has a printer.
        AppHarness.waitUntil(() -> printWindow.isShowing() || _app.dialog() != null);
        if (printWindow.isShowing()) {
            AppHarness.fx(() -> {
                printWindow.hide();
                return null;
            });
        } else {
            assertEquals(Messages.m_("No printer found!"), AppHarness.fx(() -> _app.dialog().getContentText()));
            _app.answer(ButtonType.OK);
        }
        // Leaves no selection behind for later tests.
        AppHarness.fx(() -> {
            _main.getProductionList().getSelectionModel().clearSelection();
            return null;
        });
    }

    /** "Show batch info" of the roast's context menu shows its batch in the info window. */
    @Test
    void showBatchInfoOpensTheInfoWindow() throws Exception {
        // Fires the item from the context menu of the roast cell added in setUp.
        fireCellMenuItem(Messages.m_("Show batch info"));
        // The info window takes the lot's id tag as its title.
        AppHarness.waitUntil(() -> showingStage("PR-0021") != null);
        AppHarness.fx(() -> {
            showingStage("PR-0021").hide();
            return null;
        });
    }

    /** The Roast menu's two items show the Swing roasts window on the completed and on the scheduled tab. */
    @Test
    void roastMenuShowsCompletedAndScheduledRoasts() throws Exception {
        fireMenuItem(Messages.m_("Completed roasts"));
        // the local roast of today and those the stand-in holds for the machine
        int roasts = 1 + machineRoasts();
        // The table(0) check comes first because selectedTab dereferences the frame, which is null
        // until the window shows.
        waitSwing(() -> table(0) != null && selectedTab() == 0 && table(0).getRowCount() == roasts);
        fireMenuItem(Messages.m_("Scheduled roasts"));
        int scheduled = _app.model().getScheduledRoasts().size();
        waitSwing(() -> selectedTab() == 1 && table(1).getRowCount() == scheduled);
        swing(() -> {
            // Hidden, not disposed, on the Swing thread.
            frame(Messages.m_("Roasts")).setVisible(false);
            return null;
        });
    }

    /** "Measurement values" during a roast opens the CurvesFrame with the live curve; the end of the roast closes it. */
    @Test
    void measurementValuesWindowFollowsTheRoast() throws Exception {
        AppHarness.fx(() -> {
            // Profile 1 is selected so the primary button starts a roast; the test then waits for
            // the DETECTING phase.
            _main.getProfileSelect().getSelectionModel().select(_app.model().getProfiles().get(1L));
            _main.getPrimaryButton().fire();
            return null;
        });
        AppHarness.waitUntil(() -> state().getPhase() == Phase.DETECTING);
        fireMenuItem(Messages.m_("Measurement values"));
        // Waits for the frame and for at least one row, so live values have reached its table.
        waitSwing(() -> frame(Messages.m_("Measurement values")) != null
                && ((CurvesFrame) frame(Messages.m_("Measurement values"))).getTableModel().getRowCount() > 0);
        CurvesFrame frame = swing(() -> (CurvesFrame) frame(Messages.m_("Measurement values")));
        // Column 1 carries the translated channel name and its unit.
        assertEquals(Messages.m_("beanTemperature") + " [°C]", swing(() -> frame.getTableModel().getColumnName(1)));

        // KEY_PRESSED X with the control flag set, sent to the scene root, asks to abort the
        // roast; YES confirms it.
        Platform.runLater(() -> Event.fireEvent(_app.stage().getScene().getRoot(),
                new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.X, false, true, false, false)));
        _app.answer(ButtonType.YES);
        AppHarness.waitUntil(() -> state().getPhase() == Phase.SETUP);
        // The frame is disposed once the program returns to SETUP, so it is no longer displayable.
        waitSwing(() -> !frame.isDisplayable());
    }

    /** The shortcuts window lists the shortcuts; the Links menu holds the web platform's links. */
    @Test
    void helpShowsTheShortcutsAndLinksMenuHoldsTheLinks() throws Exception {
        fireMenuItem(Messages.m_("Keyboard shortcuts"));
        // The dialog's first component is a scroll pane whose view is the shortcuts table; more
        // than ten rows count as filled.
        waitSwing(() -> dialog() != null && ((JTable) ((JScrollPane) dialog().getContentPane().getComponent(0)).getViewport().getView()).getRowCount() > 10);
        swing(() -> {
            dialog().setVisible(false);
            return null;
        });
        // One Links menu item for each entry of LINK_URLS.
        assertEquals(SwingUtil.LINK_URLS.length, AppHarness.fx(() -> menu(Messages.m_("_Links")).getItems().size()));
        assertFalse(AppHarness.fx(() -> menu(Messages.m_("_Help")).getItems().isEmpty()));
    }

    /**
     * Fires the item with this text in the context menu of every cell holding a Roast. Each item
     * is queued with runLater so the windows it opens come after fx returns.
     */
    private void fireCellMenuItem(String text) throws Exception {
        AppHarness.fx(() -> {
            for (Node node : _main.getProductionList().lookupAll(".list-cell")) {
                if (((ListCell<?>) node).getItem() instanceof Roast) {
                    for (MenuItem item : ((ProductionLabel) ((ListCell<?>) node).getGraphic()).getContextMenu().getItems()) {
                        if (text.equals(item.getText())) {
                            Platform.runLater(item::fire);
                        }
                    }
                }
            }
            return null;
        });
    }

    /**
     * Throws NoSuchElementException when no top-level menu has this text.
     */
    private Menu menu(String text) throws Exception {
        MenuBar menuBar = _app.lookup(".menu-bar");
        return menuBar.getMenus().stream().filter(m -> text.equals(m.getText())).findFirst().orElseThrow();
    }

    /**
     * Searches only the direct items of each top-level menu and fires the first match inside fx,
     * so the call waits for the item's handler to return.
     */
    private void fireMenuItem(String text) throws Exception {
        MenuBar menuBar = _app.lookup(".menu-bar");
        AppHarness.fx(() -> {
            menuBar.getMenus().stream().flatMap(m -> m.getItems().stream()).filter(i -> text.equals(i.getText()))
                    .findFirst().orElseThrow().fire();
            return null;
        });
    }

    /**
     * Returns null when no showing JavaFX stage has the title, so it can serve as a poll
     * condition.
     */
    private static Stage showingStage(String title) {
        return (Stage) javafx.stage.Window.getWindows().stream()
                .filter(w -> w instanceof Stage && w.isShowing() && title.equals(((Stage) w).getTitle())).findFirst().orElse(null);
    }

    /**
     * Scans AWT windows for a showing JFrame with the translated title; null if none. Call it on
     * the Swing thread through swing.
     */
    private static JFrame frame(String title) {
        for (Window window : Window.getWindows()) {
            if (window instanceof JFrame && window.isShowing() && title.equals(((JFrame) window).getTitle())) {
                return (JFrame) window;
            }
        }
        return null;
    }

    /**
     * Like frame, but for the keyboard-shortcuts JDialog.
     */
    private static JDialog dialog() {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing() && Messages.m_("Keyboard shortcuts").equals(((JDialog) window).getTitle())) {
                return (JDialog) window;
            }
        }
        return null;
    }

    private static int selectedTab() {
        // Assumes the roasts frame shows and holds a tabbed pane as the first component of its
        // content pane.
        return ((JTabbedPane) frame(Messages.m_("Roasts")).getContentPane().getComponent(0)).getSelectedIndex();
    }

    private static JTable table(int tab) {
        JFrame frame = frame(Messages.m_("Roasts"));
        // Null while the roasts frame is not showing; otherwise tab 0 is completed roasts and tab
        // 1 scheduled ones, each a scroll pane around a table.
        return frame == null ? null
                : (JTable) ((JScrollPane) ((JTabbedPane) frame.getContentPane().getComponent(0)).getComponentAt(tab)).getViewport().getView();
    }

    /**
     * Runs the callable on the Swing thread with invokeAndWait, which must not be called from that
     * thread, and rethrows any exception it raises on the calling thread.
     */
    private static <T> T swing(Callable<T> code) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(code.call());
            } catch (Exception ex) {
                result.set(ex);
            }
        });
        if (result.get() instanceof Exception) {
            throw (Exception) result.get();
        }
        @SuppressWarnings("unchecked")
        T value = (T) result.get();
        return value;
    }

    /** Polls the condition on the Swing thread; fails after 30 s. */
    private static void waitSwing(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Boolean.TRUE.equals counts a null result as not met.
        while (!Boolean.TRUE.equals(swing(condition))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Condition not met within 30 s");
            }
            // Polls every 100 ms, so a met condition is seen within about that time.
            Thread.sleep(100);
        }
    }

    /**
     * Counts the entries in data.json's roasts array whose machine is 1; for machines 1, 2 and 1
     * it returns 2.
     */
    private int machineRoasts() throws Exception {
        int count = 0;
        for (JsonNode roast : new ObjectMapper().readTree(new File(_serverDir, "data.json")).get("roasts")) {
            count += roast.get("machine").asLong() == 1 ? 1 : 0;
        }
        return count;
    }

    /**
     * Read on each call, so the phase and scheduled id are current.
     */
    private JavaFxApplicationState state() throws Exception {
        return (JavaFxApplicationState) field("state").get(_app.controller());
    }

    /**
     * Looks up a private field declared on JavaFxController and makes it accessible; throws
     * NoSuchFieldException if no such field exists.
     */
    private static Field field(String name) throws Exception {
        Field field = JavaFxController.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
