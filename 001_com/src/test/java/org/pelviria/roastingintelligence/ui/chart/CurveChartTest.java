/*
 * Tests CurveChart, whose JFreeChart holds a combined plot with the curves in its first subplot.
 * Primary curves go into dataset 0 on range axis 0, and secondary curves such as the RoR go into
 * dataset 1 on axis 1. The tests cover keeping series in step with curve models across threads,
 * axis ranges and unit conversion, comment pointers placed on a curve, and area annotations. The
 * FX thread is started once for all tests, because changes from a curve reach the chart on that
 * thread.
 */
package org.pelviria.roastingintelligence.ui.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.util.Collection;

import org.jfree.chart.annotations.XYPointerAnnotation;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;

import com.pelviria.roastingintelligence.ui.FxThread;
import com.pelviria.util.model.Unit;

class CurveChartTest {

    @BeforeAll
    static void startFx() {
        FxThread.start();
    }

    /**
     * Subplot 0 of the combined plot holds the curves and their annotations.
     */
    private static XYPlot curvePlot(CurveChart chart) {
        return (XYPlot) ((CombinedDomainXYPlot) chart.getJFreeChart().getPlot()).getSubplots().get(0);
    }

    /**
     * The annotations sit on the renderer of dataset 0, not on the plot itself, so they are read
     * from there.
     */
    private static Collection<?> annotations(XYPlot plot) {
        return ((AbstractXYItemRenderer) plot.getRenderer(0)).getAnnotations();
    }

    @Test
    void curvesAppearInTheDatasetAndFollowTheirModels() throws Exception {
        CurveChart chart = new CurveChart(2, new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        StandardCurveModel bean = new StandardCurveModel("beanTemperature", Unit.CELSIUS);
        bean.getValues().put(0L, 200.0);
        StandardCurveModel ror = new StandardCurveModel("beanTemperatureRoR", Unit.CELSIUS);
        chart.putPrimaryCurveModel(bean, Color.RED);
        chart.putSecondaryCurveModel(ror, Color.PINK);
        XYSeriesCollection primary = (XYSeriesCollection) curvePlot(chart).getDataset(0);
        XYSeriesCollection secondary = (XYSeriesCollection) curvePlot(chart).getDataset(1);
        // Series are named after their curve, and the value already in the model (200 at 0 ms) is
        // in the series as soon as the model is put.
        assertEquals(1, primary.getSeries("beanTemperature").getItemCount());
        assertEquals(0, secondary.getSeriesIndex("beanTemperatureRoR"));

        // a change on a measurement thread reaches the chart on the FX thread
        Thread thread = new Thread(() -> {
            bean.getValues().put(2000L, 190.0);
            bean.fireCurveChanged();
        });
        thread.start();
        thread.join();
        // The count is read through FxThread.call, which runs on the FX thread where the update
        // was queued, so the point from the other thread is visible.
        int items = FxThread.call(() -> primary.getSeries("beanTemperature").getItemCount());
        assertEquals(2, items);
        // X values are in seconds, so 2000 ms shows as 2.0.
        assertEquals(2.0, primary.getSeries("beanTemperature").getX(1).doubleValue());

        chart.removeCurveModel("beanTemperature");
        // Removing the model also removes its series, so the series index becomes -1.
        assertEquals(-1, primary.getSeriesIndex("beanTemperature"));
    }

    @Test
    void axesFollowTheGivenRanges() {
        CurveChart chart = new CurveChart(2, new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        // The time range is in seconds, from one minute before the start to 17 minutes after it.
        chart.setTimeRange(-60, 1020);
        chart.setValueAxisLabel(Unit.CELSIUS, "°C");
        chart.setValueAutoRange(true);
        chart.setValueRange(Unit.CELSIUS, 45, 275);
        chart.setSecondaryValueRange(Unit.CELSIUS, 0, 25);
        XYPlot plot = curvePlot(chart);
        assertEquals(-60, plot.getDomainAxis().getLowerBound());
        assertEquals(1020, chart.getTimeRangeUpperBound());
        assertEquals(45, plot.getRangeAxis(0).getLowerBound(), 1e-9);
        assertEquals(275, plot.getRangeAxis(0).getUpperBound(), 1e-9);
        assertEquals(25, plot.getRangeAxis(1).getUpperBound(), 1e-9);

        // a range given in another unit is converted to the axis' unit (differences for the RoR)
        chart.setValueRange(Unit.FAHRENHEIT, 113, 527);
        chart.setSecondaryValueRange(Unit.FAHRENHEIT, 0, 45);
        assertEquals(45, plot.getRangeAxis(0).getLowerBound(), 1e-9);
        assertEquals(275, plot.getRangeAxis(0).getUpperBound(), 1e-9);
        assertEquals(25, plot.getRangeAxis(1).getUpperBound(), 1e-9);

        // with auto range the axis grows with a curve beyond the range, without it it does not
        StandardCurveModel bean = new StandardCurveModel("beanTemperature", Unit.CELSIUS);
        bean.getValues().put(0L, 300.0);
        chart.putPrimaryCurveModel(bean, Color.RED);
        // With auto range on, the value 300 widens the axis beyond the 275 that was set; with auto
        // range off, the axis returns to exactly 45 to 275.
        assertTrue(plot.getRangeAxis(0).getUpperBound() > 300);
        chart.setValueAutoRange(false);
        assertEquals(275, plot.getRangeAxis(0).getUpperBound(), 1e-9);
    }

    @Test
    void commentPointsAtItsCurveOnceTheCurveHasValues() {
        CurveChart chart = new CurveChart(2, new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        RoastingComment comment = new RoastingComment(1500L, "firstCrack", null);
        // The curve does not exist yet, so the comment has nothing to point at and no annotation
        // appears; it is placed once the curve is put.
        chart.addComment(comment, "beanTemperature");
        XYPlot plot = curvePlot(chart);
        assertTrue(annotations(plot).isEmpty());

        StandardCurveModel bean = new StandardCurveModel("beanTemperature", Unit.CELSIUS);
        bean.getValues().put(1000L, 100.0);
        bean.getValues().put(2000L, 110.0);
        chart.putPrimaryCurveModel(bean, Color.RED);
        XYPointerAnnotation annotation = (XYPointerAnnotation) annotations(plot).iterator().next();
        // x is 1500 ms shown in seconds, y lies halfway between 100 at 1 s and 110 at 2 s, so 105,
        // and the text is the event's display name.
        assertEquals(1.5, annotation.getX());
        assertEquals(105.0, annotation.getY(), 1e-9);
        assertEquals("First crack", annotation.getText());

        chart.removeComment(comment, "beanTemperature");
        // Removing the comment also removes its pointer from the renderer.
        assertFalse(annotations(plot).contains(annotation));
    }

    @Test
    void areaAnnotationsAreRemovedOneByOne() {
        CurveChart chart = new CurveChart(2, new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        // The label shows the area's length, 240000 ms as 4:00, and in brackets the third
        // argument, 250000 ms as 4:10.
        AreaAnnotation drying = chart.annotateArea(0L, 240000L, 250000L, "Drying", Color.GREEN);
        AreaAnnotation maillard = chart.annotateArea(240000L, 420000L, null, "Maillard", Color.ORANGE);
        assertEquals("Drying 4:00 (4:10)", drying.getLabel());
        // Removing one area annotation leaves the other in place.
        chart.removeAreaAnnotatation(maillard);
        assertTrue(annotations(curvePlot(chart)).contains(drying));
        assertFalse(annotations(curvePlot(chart)).contains(maillard));
    }
}
