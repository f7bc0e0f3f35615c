/*
 * Drives the whole program through AppHarness against one RoastServer that all tests share. Each
 * test writes its own preferences.json into a fresh home, logs in and waits for the main panel.
 * Most roast tests go through startRoast, which presses Start, detaches the roast from the
 * MeasurementHub and clears its curves. After that, put can feed exact values at chosen seconds
 * relative to the roast's initial date. Assertions read private controller and panel fields by
 * reflection and inspect the first chart subplot through series, markers and areas, using
 * AppHarness.waitUntil to wait for the UI and AppHarness.fx to read FX state.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.ui.Layer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GiesenPlcSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.ui.chart.AreaAnnotation;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.SwingUtil;

import com.pelviria.roastingintelligence.ui.JavaFxApplicationState;
import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.components.FlickPredictionPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;

import stubs.server.RoastServer;

/**
 * Smart roasting through the program with the demo roaster. Where a test needs a
 * curve of a given shape, the test unhooks the started roast from the live sources and puts it.
 */
class SmartRoastingJobsTest {

    /**
     * Fully qualified class name, the form the sourceFactory entry in the channels JSON takes.
     */
    private static final String DEMO = DemoSourceFactory.class.getName();
    /**
     * Started once before all tests on a port the system picks (port 0) and stopped after the
     * last; start reads its chosen port to build the server URI for each program launch.
     */
    private static RoastServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = new RoastServer(new InetSocketAddress("127.0.0.1", 0), new File(AppHarness.newHome(), "server"));
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /** The demo source alone gives a simulated roaster; the program runs in demo mode. */
    @Test
    void demoSourceDeliversSimulatedValues() throws Exception {
        try (AppHarness app = start(channels("beanTemperature", DEMO))) {
            MeasurementHub hub = field(app.controller(), "measurementHub");
            Channel bean = app.model().getChannel("beanTemperature");
            // More than two distinct values shows the demo source is producing changing readings
            // rather than one repeated value; the next line then bounds every value read so far to
            // the open range 21 to 260.
            AppHarness.waitUntil(() -> hub.getCurveModel(bean).getValues().values().stream().distinct().count() > 2);
            assertTrue(hub.getCurveModel(bean).getValues().values().stream().allMatch(v -> v > 21 && v < 260));
            assertTrue(app.model().isDemoMode());
            // The window title must end with the Demo marker followed by the instance name the
            // harness generated.
            assertTrue(AppHarness.fx(app.stage()::getTitle).endsWith(" - Demo - " + app.instance()));
        }
    }

    /** "Sources connected (k/n)", ambient temperature and the PLC version warning, PLC stopped. */
    @Test
    void sourceStatusCountsSourcesShowsAmbientAndWarnsOfAnOldPlc() throws Exception {
        // A free port is found by binding port 0 and closing the socket at once, so the PLC
        // process can then bind that port itself.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Running the PLC as its own process lets the test end it with destroy and watch the
        // source count drop.
        Process plc = AppHarness.launch(AppHarness.newHome(), "plc", URI.create("http://127.0.0.1/"),
                "stubs.device.PlcSimulator", String.valueOf(port), "250");
        String plcConfig = "\"sourceConfigurations\":{\"GiesenPlcSourceFactory\":[{\"name\":\"host\",\"type\":\"java.lang.String\",\"value\":\"127.0.0.1\"},"
                + "{\"name\":\"port\",\"type\":\"java.lang.Integer\",\"value\":\"" + port + "\"}]},";
        // Three channels but only two source factories, demo for two and the PLC for one; both
        // connected reads (2/2) and, once the PLC process is gone, (1/2).
        try (AppHarness app = start(plcConfig + channels("beanTemperature", DEMO, "ambientTemperature", DEMO,
                "exhaustTemperature", GiesenPlcSourceFactory.class.getName()))) {
            MainPanelController panel = field(app.controller(), "mainPanelController");
            Label status = field(panel, "sourceStatusLabel");
            Label ambient = field(panel, "sourceStatusValueLabel");
            // The status label must show the plural form for 2 followed by (2/2), and the ambient
            // label the demo's 21.0 °C, both in the same poll.
            AppHarness.waitUntil(() -> status.getText().equals(Messages.p_("Source connected", "Sources connected", 2) + " (2/2)")
                    && (Messages.m_("Ambient temp.") + " 21.0 °C").equals(ambient.getText()));
            // The version warning arrives as a dialog; answering OK closes it before the PLC is
            // stopped.
            AppHarness.waitUntil(() -> app.dialog() != null);
            assertEquals(Messages.m_("{0}: Version {1} (< {2}) not supported!", Messages.m_("GiesenPlcSourceFactory"), "2.50", "3.0"),
                    AppHarness.fx(app.dialog()::getContentText));
            app.answer(ButtonType.OK);

            plc.destroy();
            // After destroy only the demo source stays connected.
            AppHarness.waitUntil(() -> status.getText().endsWith("(1/2)"));
        } finally {
            // Destroyed again in finally so the process is not left running when an assertion
            // above fails; destroy on a process that has already ended takes no action.
            plc.destroy();
        }
    }

    /** The profile popover during a roast switches profile, reference curves and comments. */
    @Test
    void profilePopoverSwitchesTheReference() throws Exception {
        try (AppHarness app = start("\"autoDetectionEnabled\":false," + channels("beanTemperature", DEMO))) {
            RoastingModel model = startRoast(app);
            JavaFxController controller = app.controller();
            MainPanelController panel = field(controller, "mainPanelController");
            // startRoast selects list index 0, which here is profile 1.
            assertEquals(1L, (long) model.getRoast().getProfile());
            AppHarness.waitUntil(() -> series(controller, "Perfect " + Messages.m_("beanTemperature")) != null);

            // The switch button is the first Button among the status label's children; get throws
            // if there is none.
            Button switchButton = AppHarness.fx(() -> (Button) panel.getStatusLabel().getChildren().stream()
                    .filter(n -> n instanceof Button).findFirst().get());
            // The lambda returns null only because AppHarness.fx takes one that yields a value.
            AppHarness.fx(() -> {
                switchButton.fire();
                return null;
            });
            org.controlsfx.control.PopOver popOver = field(controller, "profilePopOver");
            AppHarness.waitUntil(popOver::isShowing);
            // Selecting index 1 in the popover's list picks profile 2 and closes the popover,
            // which the next wait checks.
            AppHarness.fx(() -> {
                ((ListView<?>) popOver.getContentNode()).getSelectionModel().select(1);
                return null;
            });
            AppHarness.waitUntil(() -> !popOver.isShowing());
            assertEquals(2L, (long) model.getRoast().getProfile());
            // The first child of the status label is the Text holding the active profile's name.
            assertEquals(app.model().getProfiles().get(2L).getName(), AppHarness.fx(() -> ((Text) panel.getStatusLabel().getChildren().get(0)).getText()));
            TextFlow reference = panel.getReferenceText();
            assertTrue(AppHarness.fx(() -> reference.getChildren().stream().anyMatch(t -> ((Text) t).getText().contains("PR-0022"))));
            // the new reference curve ends at 13:00
            AppHarness.waitUntil(() -> series(controller, "Perfect " + Messages.m_("beanTemperature")).getMaxX() == 780.0);
        }
    }

    /** Curve prediction for 2 minutes, first crack ~3 minutes before it, flick warning. */
    @Test
    void smartPredictionsFollowTheirTexts() throws Exception {
        // Curve predictions are requested at interval 1 and flick prediction is enabled; gas is
        // added as a second demo channel beside bean temperature.
        try (AppHarness app = start("\"autoDetectionEnabled\":false,\"curvePredictionRequestInterval\":1,\"flickPredictionEnabled\":true,"
                + channels("beanTemperature", DEMO, "gas", DEMO))) {
            RoastingModel model = startRoast(app);
            JavaFxController controller = app.controller();
            // charge drop to the turning point at 30 s, then 0.5 °C/s
            for (int s = 0; s <= 200; s++) {
                // Bean temperature falls 3.5 °C/s from 200 to 95 at 30 s, then rises 0.5 °C/s,
                // with 0.004·(s−150)² added after 150 s; at s = 200 that is 95 + 85 + 10 = 190 °C.
                put(model, "beanTemperature", s, s <= 30 ? 200 - 3.5 * s : 95 + 0.5 * (s - 30) + (s > 150 ? 0.004 * (s - 150) * (s - 150) : 0));
                // At s = 50 the curve reads 95 + 10 = 105 °C, so 199 °C comes only at s = 238; the
                // turning point at 30 s must already be found, and the 300 ms sleep gives the
                // chart time to show a marker before its absence is checked.
                if (s == 50) { // 199 °C (the reference's first crack) is 188 s away: not shown yet
                    assertNotNull(model.getTurningPoint());
                    Thread.sleep(300);
                    assertTrue(AppHarness.fx(() -> !markers(controller).contains(Messages.m_("First crack"))));
                }
            }
            // With the curve now at 190 °C, the first-crack marker is expected to appear.
            AppHarness.waitUntil(() -> markers(controller).contains(Messages.m_("First crack")));
            // A little over one second passes before the next value, and the wait below accepts
            // only a prediction whose first x lies after 201 s, so a prediction computed before
            // this value does not count.
            Thread.sleep(1100);
            put(model, "beanTemperature", 201, 190.9);
            AppHarness.waitUntil(() -> series(controller, "beanTemperaturePrediction") != null
                    && series(controller, "beanTemperaturePrediction").getMinX() > 201);
            XYSeries prediction = series(controller, "beanTemperaturePrediction");
            // The prediction must reach about 120 s, two minutes, past the last value, within 1 s.
            assertEquals(120.0, prediction.getMaxX() - 201, 1.0);
            FlickPredictionPanel flick = field(controller, "flickPredictionPanel");
            // Any non-empty flick message passes; its wording is not checked.
            AppHarness.waitUntil(() -> !flick.getFlickPredictionMessage().getText().isEmpty());
        }
    }

    /** Start, turning point and end detection; the question once the roast runs past the set time. */
    @Test
    void detectionAndRunPastTheSetTime() throws Exception {
        // A set time of 12000 makes the run-past-set-time question come up before the turning
        // point and end are fed.
        try (AppHarness app = start("\"maxRoastingTime\":12000," + channels("beanTemperature", DEMO))) {
            RoastingModel model = startRoast(app);
            JavaFxController controller = app.controller();
            JavaFxApplicationState state = field(controller, "state");
            for (int s = -20; s <= -5; s++) { // the charge at -10 s
                // Flat 200 °C up to -10 s, then falling 12 °C/s (188 at -9 s, 140 at -5 s); the
                // drop after -10 s is read as the charge.
                put(model, "beanTemperature", s, s <= -10 ? 200 : 200 - 12 * (s + 10));
            }
            AppHarness.waitUntil(() -> state.getPhase() == JavaFxApplicationState.Phase.ROASTING);
            // The detected start is the charge time, 10000 ms before the initial date.
            assertEquals(model.getInitialDate().getTime() - 10000, model.getStartDate().getTime());
            AppHarness.waitUntil(() -> app.dialog() != null);
            assertEquals(Messages.m_("This roast seems to have run past the set time! Do you want to stop roasting?"),
                    AppHarness.fx(app.dialog()::getContentText));
            // NO keeps the roast running so the turning point and end can still be fed.
            app.answer(ButtonType.NO);

            for (int s = -4; s <= 10; s++) { // lowest at 0 s after the charge... 
                // Falls 5 °C/s from 120 at -4 s to 110 at -2 s, then rises 2 °C/s (112 at -1 s,
                // 114 at 0 s), so the minimum of 110 °C lies at -2 s, the turning point asserted
                // below.
                put(model, "beanTemperature", s, s <= -2 ? 120 - 5 * (s + 4) : 110 + 2 * (s + 2));
            }
            assertEquals(model.getInitialDate().getTime() - 2000, model.getTurningPoint().getTime());
            AppHarness.waitUntil(() -> markers(controller).contains(Messages.m_("Turning point")));
            for (int s = 11; s <= 16; s++) { // the discharge at 12 s
                // Holds 140 °C up to 12 s, then drops 3 °C/s (137 at 13 s, 128 at 16 s); the end
                // is dated at 12 s, the last point before the drop.
                put(model, "beanTemperature", s, s <= 12 ? 140 : 140 - 3 * (s - 12));
            }
            AppHarness.waitUntil(() -> app.dialog() != null);
            assertEquals(Messages.m_("End of roast detected! Do you want to stop roasting?"), AppHarness.fx(app.dialog()::getContentText));
            // YES stops roasting, and the phase moves to STOPPED.
            app.answer(ButtonType.YES);
            AppHarness.waitUntil(() -> state.getPhase() == JavaFxApplicationState.Phase.STOPPED);
            assertEquals(model.getInitialDate().getTime() + 12000, model.getEndDate().getTime());
        }
    }

    /** Drying, Maillard and development areas, the secondary timer with the ratio, Shortcut+R. */
    @Test
    void chartAreasDevelopmentTimerAndResetAxes() throws Exception {
        // With timer type MODULATION, the secondary timer label is expected to read Development
        // once a first-crack comment exists.
        try (AppHarness app = start("\"autoDetectionEnabled\":false,\"timerType\":\"MODULATION\"," + channels("beanTemperature", DEMO))) {
            RoastingModel model = startRoast(app);
            JavaFxController controller = app.controller();
            MainPanelController panel = field(controller, "mainPanelController");
            AppHarness.fx(() -> {
                // Colour change at 1 s and first crack at 2 s split the roast into drying,
                // Maillard and development, the three areas awaited next.
                model.addComment(new RoastingComment(1000L, "colorChange", null));
                model.addComment(new RoastingComment(2000L, "firstCrack", null));
                return null;
            });
            // A duration above 8000 ms puts development above three quarters of the roast before
            // the ratio is read.
            AppHarness.waitUntil(() -> model.getDuration() > 8000 && areas(controller).size() == 3);
            List<String> areas = AppHarness.fx(() -> areas(controller));
            // The drying label carries its length, formatTime(1000), and a bracketed
            // formatTime(300000); the areas list serves as the failure message.
            assertTrue(areas.contains(Messages.m_("Drying") + " " + SwingUtil.formatTime(1000) + " (" + SwingUtil.formatTime(300000) + ")"), areas::toString);
            assertTrue(areas.stream().anyMatch(a -> a.startsWith(Messages.m_("Maillard"))), areas::toString);
            assertTrue(areas.stream().anyMatch(a -> a.startsWith(Messages.m_("Development"))), areas::toString);
            assertEquals(Messages.m_("Development"), AppHarness.fx(panel.getSecondaryTimerLabel()::getText));
            long duration = model.getDuration();
            String ratio = AppHarness.fx(() -> ((Label) panel.getPercentageLabel().lookup(".percentage-label__value")).getText());
            // Development share is the time after first crack over the whole duration: for 10000
            // ms, 100 × 8000 / 10000 = 80 %. The ' %' suffix is stripped and a decimal comma
            // turned into a point; the 5-point tolerance covers time passing between reading
            // duration and reading the label.
            assertEquals(100.0 * (duration - 2000) / duration, Double.parseDouble(ratio.replace(" %", "").replace(',', '.')), 5.0);

            CurveChart chart = field(controller, "roastingChart");
            // The range is first narrowed to 100–200 so the reset has something to undo; the
            // KeyEvent flags run shift, control, alt, meta, so this is R with control held, sent
            // to the primary button.
            AppHarness.fx(() -> {
                chart.setTimeRange(100, 200);
                Node target = panel.getPrimaryButton();
                target.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.R, false, true, false, false));
                return null;
            });
            // After the reset the upper bound equals the time value from the preferences.
            assertEquals(app.model().getPreferences().getTime(), chart.getTimeRangeUpperBound(), 0.0);
        }
    }

    /** Between-batch timer after the roast, its comments and its reset dialog. */
    @Test
    void betweenBatchTimerCommentsAndReset() throws Exception {
        // Stop confirmation is off, so firing Stop ends the roast without a dialog; the
        // between-batch protocol is on, so its timer panel shows afterwards.
        try (AppHarness app = start("\"autoDetectionEnabled\":false,\"stopRoastingConfirmationEnabled\":false,"
                + "\"betweenBatchProtocolEnabled\":true," + channels("beanTemperature", DEMO))) {
            startRoast(app);
            MainPanelController panel = field(app.controller(), "mainPanelController");
            AppHarness.fx(() -> {
                panel.getPrimaryButton().fire(); // Stop
                return null;
            });
            BetweenBatchModel betweenBatch = app.model().getBetweenBatchModel();
            Node timer = field(panel, "betweenBatchPanel");
            VBox comments = field(panel, "betweenBatchCommentsPanel");
            assertTrue(AppHarness.fx(timer::isVisible));
            AppHarness.fx(() -> {
                // A comment added to the BetweenBatchModel must show up as exactly one child of
                // the comments panel.
                betweenBatch.addComment(new RoastingComment(1000L, "gas", null));
                return null;
            });
            AppHarness.waitUntil(() -> comments.getChildren().size() == 1);
            // The restart button is fired with runLater and not waited on, so this thread stays
            // free to answer the dialog it opens; CANCEL must leave the comment in place.
            Platform.runLater(panel.getBetweenBatchRestartButton()::fire);
            app.answer(ButtonType.CANCEL);
            assertEquals(1, betweenBatch.getComments().size());
            Platform.runLater(panel.getBetweenBatchRestartButton()::fire);
            // OK confirms the reset, which clears both the model's comments and the panel.
            app.answer(ButtonType.OK);
            AppHarness.waitUntil(() -> comments.getChildren().isEmpty() && betweenBatch.getComments().isEmpty());
        }
    }

    /** Writes preferences.json (machine 1 and the given parts) into a fresh home and starts and logs in. */
    private static AppHarness start(String prefs) throws Exception {
        // Each call gets a new home and instance, so preferences and data never carry over between
        // tests.
        File home = AppHarness.newHome();
        String instance = AppHarness.newInstance();
        File dataDir = new File(new File(home, "PelviriaRoastingIntelligence"), instance);
        dataDir.mkdirs();
        // prefs is placed as JSON members inside the braces and must not end with a comma, because
        // ,"selectedMachineId":1 follows it.
        Files.writeString(new File(dataDir, "preferences.json").toPath(), "{" + prefs + ",\"selectedMachineId\":1}");
        AppHarness app = AppHarness.start(home, instance, URI.create("http://127.0.0.1:" + server.getPort() + "/"));
        app.login(AppHarness.USER, AppHarness.PASSWORD);
        // Returns only once the main panel exists, so callers can look up its fields at once.
        AppHarness.waitUntil(() -> app.lookup(".main-panel") != null);
        return app;
    }

    /**
     * Arguments come in name/factory pairs; an odd count throws ArrayIndexOutOfBoundsException at
     * the last i + 1. Each channel is shown in CHART and STATUS with rorEnabled true, and index is
     * the pair position, so channels("a", X, "b", Y) gives
     * "channels":[{"name":"a",…,"index":0},{"name":"b",…,"index":1}].
     */
    private static String channels(String... nameAndFactory) {
        StringBuilder json = new StringBuilder("\"channels\":[");
        for (int i = 0; i < nameAndFactory.length; i += 2) {
            json.append(i > 0 ? "," : "").append("{\"name\":\"").append(nameAndFactory[i]).append("\",\"sourceFactory\":\"")
                    .append(nameAndFactory[i + 1]).append("\",\"visibility\":[\"CHART\",\"STATUS\"],\"rorEnabled\":true,\"index\":")
                    .append(i / 2).append('}');
        }
        return json.append(']').toString();
    }

    /** Chooses the first profile, presses Start, unhooks the roast from the live sources and drops their first values. */
    private static RoastingModel startRoast(AppHarness app) throws Exception {
        JavaFxController controller = app.controller();
        MainPanelController panel = field(controller, "mainPanelController");
        // The profile list and the lot components may fill after the main panel shows, so both are
        // awaited before Start is pressed.
        AppHarness.waitUntil(() -> !panel.getProfileSelect().getItems().isEmpty());
        AppHarness.fx(() -> {
            panel.getProfileSelect().getSelectionModel().select(0);
            return null;
        });
        AppHarness.waitUntil(() -> !panel.getLotComponents().isEmpty());
        // The roasting model is read in the same FX call as the Start press, right after the press
        // creates the roast.
        RoastingModel model = AppHarness.fx(() -> {
            panel.getPrimaryButton().fire();
            return field(controller, "roastingModel");
        });
        ((MeasurementHub) field(controller, "measurementHub")).removeModel(model);
        model.getCurves().values().forEach(curve -> curve.getRootModel().getValues().clear());
        return model;
    }

    private static void put(RoastingModel model, String channel, int seconds, double value) {
        // Seconds are relative to the roast's initial date and may be negative for values before
        // it; seconds * 1000L is computed as a long.
        model.put(model.getAppModel().getChannel(channel), new Date(model.getInitialDate().getTime() + seconds * 1000L), value);
    }

    private static XYPlot plot(JavaFxController controller) throws Exception {
        CurveChart chart = field(controller, "roastingChart");
        // series, markers and areas all search only this first subplot of the combined plot.
        return (XYPlot) ((CombinedDomainXYPlot) chart.getJFreeChart().getPlot()).getSubplots().get(0);
    }

    private static XYSeries series(JavaFxController controller, String name) throws Exception {
        XYPlot plot = plot(controller);
        for (int i = 0; i < plot.getDatasetCount(); i++) {
            XYSeriesCollection dataset = (XYSeriesCollection) plot.getDataset(i);
            for (Object series : dataset.getSeries()) {
                // Series with no items are skipped, so a cleared or not yet filled series counts
                // as absent and null is returned until data arrives.
                if (((XYSeries) series).getKey().toString().equals(name) && ((XYSeries) series).getItemCount() > 0) {
                    return (XYSeries) series;
                }
            }
        }
        return null;
    }

    private static List<String> markers(JavaFxController controller) throws Exception {
        List<String> labels = new ArrayList<>();
        // JFreeChart returns null rather than an empty collection when the layer has no domain
        // markers.
        if (plot(controller).getDomainMarkers(Layer.FOREGROUND) != null) {
            for (Object marker : plot(controller).getDomainMarkers(Layer.FOREGROUND)) {
                labels.add(((Marker) marker).getLabel());
            }
        }
        return labels;
    }

    private static List<String> areas(JavaFxController controller) throws Exception {
        List<String> labels = new ArrayList<>();
        // Annotations on renderer 0 that are not AreaAnnotation are ignored.
        for (Object annotation : ((AbstractXYItemRenderer) plot(controller).getRenderer(0)).getAnnotations()) {
            if (annotation instanceof AreaAnnotation) {
                labels.add(((AreaAnnotation) annotation).getLabel());
            }
        }
        return labels;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the runtime class itself, not inherited
        // ones, and throws NoSuchFieldException otherwise; setAccessible opens private fields, and
        // because of the unchecked cast a wrong type fails only where the caller assigns the
        // result.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
