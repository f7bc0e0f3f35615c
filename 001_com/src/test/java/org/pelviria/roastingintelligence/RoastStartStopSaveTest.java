package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.BoundingBox;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.Messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelviria.roastingintelligence.ui.JavaFxApplicationState;
import com.pelviria.roastingintelligence.ui.JavaFxApplicationState.Phase;
import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.components.CommentPopup;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.roastingintelligence.ui.components.ToggleSwitch;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.ProfileSearch;

import net.wimpi.modbus.ModbusCoupler;

/**
 * Roasting in the program, its channels on the PLC stand-in, against
 * the web-service stand-in; each test starts and ends on the start panel.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RoastStartStopSaveTest {

    private static final String PLC = "\"sourceFactory\" : \"org.pelviria.roastingintelligence.measurement.impl.GiesenPlcSourceFactory\", \"probeType\" : \"PLC\"";
    private static final String PREFERENCES = "{ \"selectedMachineId\" : 1, \"channels\" : ["
            + "{ \"name\" : \"beanTemperature\", \"index\" : 0, \"visibility\" : [ \"CHART\", \"STATUS\" ], " + PLC + " },"
            + "{ \"name\" : \"gasControl\", \"index\" : 5, \"visibility\" : [ \"CHART\" ], " + PLC + " },"
            + "{ \"name\" : \"ambientTemperature\", \"index\" : 3, \"visibility\" : [ ], " + PLC + " } ],"
            + "\"sourceConfigurations\" : { \"GiesenPlcSourceFactory\" : [ { \"name\" : \"host\", \"type\" : \"java.lang.String\", \"value\" : \"127.0.0.1\" },"
            + "{ \"name\" : \"port\", \"type\" : \"java.lang.Integer\", \"value\" : \"PORT\" } ] } }";

    private File _serverDir;
    private AppHarness _app;

    @BeforeAll
    void setUp() throws Exception {
        _app = AppHarness.start(PREFERENCES.replace("PORT", String.valueOf(AppHarness.startPlc())));
        _serverDir = _app.serverDir();
        _app.login(AppHarness.USER, AppHarness.PASSWORD);
        AppHarness.waitUntil(() -> _app.lookup(".main-panel") != null && !_app.model().getLots().isEmpty());
    }

    @AfterAll
    void tearDown() throws Exception {
        _app.close();
    }

    /** Start, force start, stop with confirmation, save by shortcut; the roast keeps the ambient temperature. */
    @Test
    void startForceStopAndSaveSendsTheRoast() throws Exception {
        int roasts = serverRoasts();
        AppHarness.waitUntil(() -> _app.model().getOutboxDirectory().list().length == 0); // roasts other tests saved
        int sent = _app.model().getSentDirectory().list().length;
        double stock = AppHarness.fx(() -> _app.model().getLots().get(11L).getWeight().getAmount());
        selectProfile("Colombia Filter");
        AppHarness.fx(() -> {
            type(_app.lookup("#startWeightField"), "9.5");
            return null;
        });
        start();
        AppHarness.waitUntil(() -> phase() == Phase.DETECTING && model().getCurves().get("beanTemperature").getValues().size() > 1);
        assertEquals(9.5, model().getRoast().getStartWeight().getAmount(), 1e-6);
        key(KeyCode.S);
        AppHarness.waitUntil(() -> phase() == Phase.ROASTING);
        stop();
        Button save = _app.lookup("#primaryButton"); // the finish form at the size the window opens with on a first start
        assertTrue(AppHarness.fx(() -> new BoundingBox(0, 0, save.getScene().getWidth(), save.getScene().getHeight())
                .contains(save.localToScene(save.getLayoutBounds()))));
        typeEndWeight("9.6");
        key(KeyCode.F);
        AppHarness.waitUntil(() -> _app.dialog() != null);
        assertEquals(Messages.m_("End weight is greater than start weight!"), AppHarness.fx(() -> _app.dialog().getContentText()));
        _app.answer(ButtonType.OK);
        typeEndWeight("9.2");
        key(KeyCode.F);
        AppHarness.waitUntil(() -> phase() == Phase.SETUP);
        AppHarness.waitUntil(() -> serverRoasts() == roasts + 1);
        JsonNode roast = new ObjectMapper().readTree(new File(_serverDir, "data.json")).get("roasts").get(roasts);
        assertEquals(9.2, roast.get("endWeight").get("amount").asDouble(), 1e-6);
        assertEquals(21.0, roast.get("measures").get("ambientTemperature").get("amount").asDouble(), 1e-6); // the PLC stand-in's
        AppHarness.waitUntil(() -> _app.model().getOutboxDirectory().list().length == 0);
        assertEquals(sent + 1, _app.model().getSentDirectory().list().length);
        assertEquals(stock - 9.5, AppHarness.fx(() -> _app.model().getLots().get(11L).getWeight().getAmount()), 1e-6);
        assertEquals(stock - 9.5, new ObjectMapper().readTree(new File(_serverDir, "data.json")).get("lots").get(0).get("weight").get("amount").asDouble(), 1e-6);
    }

    /** The charge (a drop of the bean temperature while detecting) starts the roast by itself. */
    @Test
    void chargeDropIsDetectedAsStart() throws Exception {
        selectProfile("Colombia Filter");
        start();
        AppHarness.waitUntil(() -> phase() == Phase.DETECTING);
        RoastingModel model = model();
        ((MeasurementHub) field("measurementHub").get(_app.controller())).removeModel(model);
        Channel bean = _app.model().getChannel("beanTemperature");
        long last = model.getInitialDate().getTime() + model.getCurves().get("beanTemperature").getValues().lastKey();
        model.put(bean, new Date(last + 1000), 200);
        model.put(bean, new Date(last + 3000), 150);
        AppHarness.waitUntil(() -> phase() == Phase.ROASTING);
        assertEquals(last + 1000, model.getStartDate().getTime());
        abort();
    }

    /** Shortcut+X asks; "No" keeps roasting, "Yes" discards the roast. */
    @Test
    void abortAfterConfirmationDiscardsTheRoast() throws Exception {
        int roasts = serverRoasts();
        selectProfile("Colombia Filter");
        start();
        AppHarness.waitUntil(() -> phase() == Phase.DETECTING);
        key(KeyCode.X);
        _app.answer(ButtonType.NO);
        assertEquals(Phase.DETECTING, AppHarness.fx(this::phase));
        abort();
        assertEquals(roasts, serverRoasts());
        assertEquals(0, _app.model().getOutboxDirectory().list().length);
    }

    /** Shortcut+1/2/3 mark first crack, second crack and colour change. */
    @Test
    void shortcutsMarkEvents() throws Exception {
        selectProfile("Colombia Filter");
        startAndForce();
        key(KeyCode.DIGIT1);
        key(KeyCode.DIGIT2);
        key(KeyCode.DIGIT3);
        AppHarness.waitUntil(() -> model().getEventTime("colorChange") != null);
        assertNotNull(model().getEventTime("firstCrack"));
        assertNotNull(model().getEventTime("secondCrack"));
        abort();
    }

    /** With auto-marking on, reaching the reference's colour change temperature after the turning point marks it. */
    @Test
    void referenceEventIsAutoMarkedByTemperature() throws Exception {
        _app.model().getPreferences().setEventAutoMarking(true);
        selectProfile("Colombia Filter");
        startAndForce();
        RoastingModel model = model();
        ((MeasurementHub) field("measurementHub").get(_app.controller())).removeModel(model);
        Channel bean = _app.model().getChannel("beanTemperature");
        long last = model.getStartDate().getTime() + model.getCurves().get("beanTemperature").getValues().lastKey();
        model.put(bean, new Date(last + 1000), 168);
        AppHarness.waitUntil(() -> model.getTurningPoint() != null);
        Thread.sleep(1500);
        assertEquals(null, model.getEventTime("colorChange")); // 168 °C is below the reference's 169.5 °C
        model.put(bean, new Date(last + 2000), 171);
        AppHarness.waitUntil(() -> model.getEventTime("colorChange") != null);
        _app.model().getPreferences().setEventAutoMarking(false);
        abort();
    }

    /** The gas slider's plus button writes the gas control register of the PLC through the hub's source, also after a settings change. */
    @Test
    void gasSliderWritesThePlc() throws Exception {
        AppHarness.fx(() -> {
            _app.model().fireSettingsChanged(); // as saving any preference does
            return null;
        });
        int gas = gasRegister();
        AppHarness.waitUntil(() -> ((Slider) _app.lookup("#gasControl #slider")).getValue() == gas);
        click("#gasControl #plusButton");
        AppHarness.waitUntil(() -> gasRegister() == gas + 1);
        Field pending = ControlSlider.class.getDeclaredField("writeToDeviceIsPending");
        pending.setAccessible(true);
        ControlSlider slider = _app.lookup("#gasControl");
        AppHarness.waitUntil(() -> !((AtomicBoolean) pending.get(slider)).get()); // read back from the PLC
        assertEquals(List.of(slider.getSource()), List.copyOf(hub().getMeasurementSources()));
    }

    /** Each between-batch period is a record of its own, neither a roast nor a lot, and its panel lists its comments only. */
    @Test
    void betweenBatchPeriodsAreRecordsOfTheirOwn() throws Exception {
        selectProfile("Colombia Filter");
        startForceAndAbort(); // no period left from other tests
        _app.model().getPreferences().setBetweenBatchProtocolEnabled(true);
        JsonNode before = serverData();
        int records = before.path("betweenBatchRecords").size();
        startForceAndAbort(); // the abort starts a period
        AppHarness.fx(() -> {
            _app.model().getBetweenBatchModel().addComment(new RoastingComment(1000L, "gas", "50"));
            return null;
        });
        AppHarness.waitUntil(() -> ((Pane) _app.lookup("#betweenBatchCommentsPanel")).getChildren().size() == 1);
        startForceAndAbort(); // the start sends the period, the abort starts the next
        AppHarness.waitUntil(() -> ((Pane) _app.lookup("#betweenBatchCommentsPanel")).getChildren().isEmpty());
        startForceAndAbort();
        _app.model().getPreferences().setBetweenBatchProtocolEnabled(false);
        AppHarness.waitUntil(() -> serverData().path("betweenBatchRecords").size() == records + 2);
        JsonNode data = serverData();
        assertEquals(1, data.get("betweenBatchRecords").get(records).get("comments").size());
        assertEquals(0, data.get("betweenBatchRecords").get(records + 1).get("comments").size());
        assertEquals(before.get("roasts").size(), data.get("roasts").size());
        assertEquals(before.get("lots").size(), data.get("lots").size());
    }

    /** Without auto detection the start of a roast ends the period before it, which is sent. */
    @Test
    void startWithoutDetectionSendsThePeriod() throws Exception {
        int records = enableBetweenBatchProtocol();
        startForceAndAbort(); // the abort starts a period
        AppHarness.fx(() -> {
            _app.model().getBetweenBatchModel().addComment(new RoastingComment(1000L, "gas", "40"));
            return null;
        });
        _app.model().getPreferences().setAutoDetectionEnabled(false);
        try {
            start();
            AppHarness.waitUntil(() -> phase() == Phase.ROASTING);
            stop();
            typeEndWeight("1");
            key(KeyCode.F);
            AppHarness.waitUntil(() -> phase() == Phase.SETUP);
        } finally {
            _app.model().getPreferences().setAutoDetectionEnabled(true);
            _app.model().getPreferences().setBetweenBatchProtocolEnabled(false);
        }
        AppHarness.waitUntil(() -> serverData().path("betweenBatchRecords").size() == records + 1);
        assertEquals("40", serverData().get("betweenBatchRecords").get(records).get("comments").get(0).get("text").asText());
    }

    /** A comment made on the between-batch timer in the finish form lands in the period that began at the stop. */
    @Test
    void finishFormCommentReachesTheNewPeriod() throws Exception {
        selectProfile("Colombia Filter");
        _app.model().getPreferences().setBetweenBatchProtocolEnabled(true);
        try {
            startAndForce();
            stop();
            AppHarness.fx(() -> {
                for (EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED)) {
                    Event.fireEvent(_app.lookup("#betweenBatchLog"), new MouseEvent(type, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                            false, false, false, false, true, false, false, false, false, false, null));
                }
                return null;
            });
            CommentPopup popup = AppHarness.fx(() -> (CommentPopup) Window.getWindows().stream().filter(Window::isShowing)
                    .map(w -> w.getScene().getRoot().lookup(".comment-popup")).filter(n -> n != null).findFirst().get());
            AppHarness.fx(() -> {
                popup.lookupAll(".text-field").stream().filter(n -> n.getParent() == popup).forEach(n -> {
                    type((TextField) n, "rest");
                    Event.fireEvent(n, new ActionEvent()); // Enter saves
                });
                return null;
            });
            // while it fades out, the popover takes the window's keys
            AppHarness.waitUntil(() -> AppHarness.fx(() -> !popup.getScene().getWindow().isShowing()));
            saveAndStartTheNext();
        } finally {
            _app.model().getPreferences().setBetweenBatchProtocolEnabled(false);
        }
        AppHarness.waitUntil(() -> serverData().path("betweenBatchRecords").toString().contains("\"rest\""));
        JsonNode records = serverData().get("betweenBatchRecords");
        assertEquals("rest", records.get(records.size() - 1).get("comments").get(0).get("text").asText());
    }

    /** After "Reset timer" the period's record holds the roast's tail from the reset on only, keyed from the reset to its end. */
    @Test
    void resetTimerRecordHoldsNoSampleFromBeforeTheReset() throws Exception {
        int records = enableBetweenBatchProtocol();
        RoastingModel roasting;
        try {
            startAndForce();
            stop();
            roasting = model();
            Thread.sleep(4000); // samples between the stop and the reset
            Platform.runLater(((Button) _app.lookup("#betweenBatchRestartButton"))::fire);
            _app.answer(ButtonType.OK);
            awaitThePeriodsFirstSample("beanTemperature");
            saveAndStartTheNext();
        } finally {
            _app.model().getPreferences().setBetweenBatchProtocolEnabled(false);
        }
        AppHarness.waitUntil(() -> serverData().path("betweenBatchRecords").size() > records);
        JsonNode record = serverData().get("betweenBatchRecords").get(records);
        long start = record.get("startDate").asLong();
        long shift = start - roasting.getStartDate().getTime();
        long length = record.get("endDate").asLong() - start;
        Map<Long, Double> roastValues = roasting.getCurves().get("beanTemperature").getValues();
        JsonNode values = record.get("curves").get("beanTemperature").get("values");
        values.fieldNames().forEachRemaining(key -> {
            long time = Long.parseLong(key);
            assertTrue(time <= length, key);
            Double roast = roastValues.get(time + shift);
            assertTrue(roast == null || roast == values.get(key).asDouble(), key);
        });
    }

    /** After End time is made later, the period's record holds no sample from before its (moved) start. */
    @Test
    void laterEndTimeRecordHoldsNoKeyBelowZero() throws Exception {
        int records = enableBetweenBatchProtocol();
        try {
            startAndForce();
            stop();
            awaitThePeriodsFirstSample("beanTemperature");
            FinishPanel panel = _app.lookup(".finish-panel");
            AppHarness.fx(() -> {
                panel.setEndTime(panel.getEndTime() + 3000);
                return null;
            });
            saveAndStartTheNext(ButtonType.YES); // trim the curves
        } finally {
            _app.model().getPreferences().setBetweenBatchProtocolEnabled(false);
        }
        AppHarness.waitUntil(() -> serverData().path("betweenBatchRecords").size() > records);
        serverData().get("betweenBatchRecords").get(records).get("curves").forEach(curve ->
                curve.get("values").fieldNames().forEachRemaining(key -> assertTrue(Long.parseLong(key) >= 0, key)));
    }

    /** A cleared End time field breaks neither its listeners nor the timer's tick. */
    @Test
    void clearedEndTimeRaisesNoError() throws Exception {
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> errors.add(error));
        try {
            selectProfile("Colombia Filter");
            startAndForce();
            stop();
            FinishPanel panel = _app.lookup(".finish-panel");
            Long end = AppHarness.fx(panel::getEndTime);
            AppHarness.fx(() -> {
                panel.setEndTime(null); // as an emptied field commits
                return null;
            });
            Thread.sleep(1500); // a tick of the timer
            AppHarness.fx(() -> {
                panel.setEndTime(end); // an abort leaves Start bound to the form's fields
                return null;
            });
            abort();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), errors);
    }

    /** A channel with no sample in the roast, as from a device that delivered it only after the stop, keeps the save going and its samples in the period's record. */
    @Test
    void channelWithoutRoastSamplesIsSavedAndRecorded() throws Exception {
        int records = enableBetweenBatchProtocol();
        int roasts = serverRoasts();
        try {
            startAndForce();
            stop();
            awaitThePeriodsFirstSample("ambientTemperature");
            AppHarness.fx(() -> {
                model().getCurves().get("ambientTemperature").getRootModel().getValues().clear();
                return null;
            });
            saveAndStartTheNext();
        } finally {
            _app.model().getPreferences().setBetweenBatchProtocolEnabled(false);
        }
        AppHarness.waitUntil(() -> serverRoasts() > roasts && serverData().path("betweenBatchRecords").size() > records);
        assertTrue(serverData().get("betweenBatchRecords").get(records).get("curves").get("ambientTemperature").get("values").size() > 0);
    }

    /** Ends any period left from other tests, turns the between-batch protocol on and returns the count of records sent so far. */
    private int enableBetweenBatchProtocol() throws Exception {
        selectProfile("Colombia Filter");
        startForceAndAbort();
        _app.model().getPreferences().setBetweenBatchProtocolEnabled(true);
        return serverData().path("betweenBatchRecords").size();
    }

    /** Saves the stopped roast, giving the answers to the dialogs the save shows, then starts the next, which ends the period and sends it, and aborts it. */
    private void saveAndStartTheNext(ButtonType... answers) throws Exception {
        typeEndWeight("1");
        key(KeyCode.F);
        for (ButtonType answer : answers) {
            _app.answer(answer);
        }
        AppHarness.waitUntil(() -> phase() == Phase.SETUP);
        startForceAndAbort();
    }

    /** Waits for the first sample of the channel in the between-batch period that runs now. */
    private void awaitThePeriodsFirstSample(String channelName) throws Exception {
        BetweenBatchModel period = _app.model().getBetweenBatchModel();
        AppHarness.waitUntil(() -> !period.getCurveModel(_app.model().getChannel(channelName)).getValues().isEmpty());
    }

    private void startForceAndAbort() throws Exception {
        startAndForce();
        abort();
    }

    /** Fires Start and forces the roast's start by Shortcut+S. */
    private void startAndForce() throws Exception {
        start();
        key(KeyCode.S);
        AppHarness.waitUntil(() -> phase() == Phase.ROASTING);
    }

    /** Replay writes the reference's gas control value each second; the switch pauses it. */
    @Test
    void replayWritesTheReferenceGasAndPauses() throws Exception {
        AppHarness.fx(() -> {
            _app.model().getPreferences().setReplayEnabled(true); // as the preferences window saves it
            _app.model().fireSettingsChanged();
            return null;
        });
        selectProfile("House Espresso");
        selectProfile("Colombia Filter");
        AppHarness.waitUntil(() -> state().replayAvailableProperty().get());
        click("#primaryButton");
        AppHarness.waitUntil(() -> gasRegister() == 70);
        key(KeyCode.S);
        AppHarness.waitUntil(() -> phase() == Phase.ROASTING);
        AppHarness.fx(() -> {
            ((ToggleSwitch) _app.lookup("#replaySwitch")).onProperty().set(false);
            return null;
        });
        AppHarness.waitUntil(() -> ((Slider) _app.lookup("#gasControl #slider")).getValue() == 70);
        click("#gasControl #plusButton");
        AppHarness.waitUntil(() -> gasRegister() == 71);
        Thread.sleep(2500);
        assertEquals(71, gasRegister());
        abort();
    }

    /** Types into the end weight field of the finish panel, leaving the text uncommitted as typing does. */
    private void typeEndWeight(String text) throws Exception {
        AppHarness.fx(() -> {
            type((TextField) _app.lookup(".finish-panel").lookupAll(".text-field").toArray()[3], text);
            return null;
        });
    }

    /** Replaces the text as keystrokes do: unlike setText, this leaves the field's value uncommitted. */
    private static void type(TextField field, String text) {
        field.replaceText(0, field.getLength(), text);
    }

    private void selectProfile(String name) throws Exception {
        AppHarness.fx(() -> {
            ProfileSearch search = _app.lookup("#profileSearch");
            for (Profile profile : search.getProfileSelect().getItems()) {
                if (profile.getName().equals(name)) {
                    search.getProfileSelect().getSelectionModel().select(profile);
                }
            }
            return null;
        });
    }

    /** Fires Start: the primary button, or the secondary one while Replay takes the primary place. */
    private void start() throws Exception {
        click(AppHarness.fx(() -> state().replayAvailableProperty().get()) ? "#secondaryButton" : "#primaryButton");
    }

    /** Fires Stop and confirms it: the primary button twice. */
    private void stop() throws Exception {
        click("#primaryButton");
        click("#primaryButton");
        AppHarness.waitUntil(() -> phase() == Phase.STOPPED);
    }

    private void abort() throws Exception {
        key(KeyCode.X);
        _app.answer(ButtonType.YES);
        AppHarness.waitUntil(() -> phase() == Phase.SETUP);
    }

    private void click(String selector) throws Exception {
        Button button = _app.lookup(selector);
        Platform.runLater(button::fire);
    }

    private void key(KeyCode code) {
        Platform.runLater(() -> Event.fireEvent(_app.stage().getScene().getRoot(),
                new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, true, false, false)));
    }

    private int gasRegister() {
        return ModbusCoupler.getReference().getProcessImage().getRegister(0).toShort();
    }

    private int serverRoasts() throws Exception {
        return serverData().get("roasts").size();
    }

    private JsonNode serverData() throws Exception {
        return new ObjectMapper().readTree(new File(_serverDir, "data.json"));
    }

    private Phase phase() throws Exception {
        return state().getPhase();
    }

    private JavaFxApplicationState state() throws Exception {
        return (JavaFxApplicationState) field("state").get(_app.controller());
    }

    private MeasurementHub hub() throws Exception {
        return (MeasurementHub) field("measurementHub").get(_app.controller());
    }

    private RoastingModel model() throws Exception {
        return (RoastingModel) field("roastingModel").get(_app.controller());
    }

    private static Field field(String name) throws Exception {
        Field field = JavaFxController.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
