package org.pelviria.roastingintelligence.ui.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javafx.application.Platform;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYPointerAnnotation;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetUtils;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.pelviria.roastingintelligence.model.CurveListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.SwingUtil;

import com.pelviria.util.model.Unit;

/**
 * The roast chart: live and reference curves on a temperature axis (left) and a rate of rise axis
 * (right) over the time in seconds, with comments, markers, phase areas and the prediction.
 * <p>
 * The chart is shown by a JavaFX {@code ChartViewer}, so it is changed on the FX thread only: the
 * public methods are called there, and curve changes coming from other threads are taken over
 * there.
 */
public class CurveChart {
    /** The space (part of the set range) kept around the curves when the value axis grows with them. */
    private static final double VALUE_MARGIN = 0.05;

    private static final Color LABEL_BACKGROUND = new Color(255, 255, 255, 180);

    private static final double[] TIME_TICKS = { 5, 10, 15, 30, 60, 120, 180, 300, 600, 900, 1800, 3600 };

    private final Font _font;
    private final Stroke _curveStroke;
    private final Stroke _markerStroke;
    private final Stroke _dashedStroke;

    private final JFreeChart _chart;
    private final XYPlot _curvePlot;
    private final NumberAxis _timeAxis;
    private final NumberAxis _valueAxis;
    private final NumberAxis _secondaryAxis;
    private final XYSeriesCollection _primary = new XYSeriesCollection();
    private final XYSeriesCollection _secondary = new XYSeriesCollection();
    private final XYLineAndShapeRenderer _primaryRenderer = new XYLineAndShapeRenderer(true, false);
    private final XYLineAndShapeRenderer _secondaryRenderer = new XYLineAndShapeRenderer(true, false);

    /** The curves on the chart by name. */
    private final Map<String, CurveEntry> _curves = new LinkedHashMap<>();
    /** The comments on the chart, each on the curve it was added to. */
    private final List<CommentEntry> _comments = new ArrayList<>();
    /** Curve values waiting to be taken over on the FX thread (guarded by itself). */
    private final Map<CurveEntry, SortedMap<Long, Double>> _pending = new HashMap<>();

    private ValueMarker _detectingMarker;
    private ValueMarker _startMarker;
    private ValueMarker _endMarker;
    private ValueMarker _predictionMarker;
    private IntervalMarker _betweenBatchMarker;
    private final List<ValueMarker> _timeMarkers = new ArrayList<>();
    private Color _predictionColor = Color.GRAY;

    /** The time (ms) the time axis (its ticks and labels) counts from: the start marker's. */
    private long _markerOffset;

    private Unit _valueUnit;
    private Unit _secondaryUnit;
    private boolean _valueAutoRange;
    private Range _valueRange;
    private Range _appliedValueRange;

    /**
     * @param strokeWidth the width of the curves
     * @param font the font of the axes, markers and annotations
     */
    public CurveChart(int strokeWidth, Font font) {
        _font = font;
        _curveStroke = new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        _markerStroke = new BasicStroke(1.5f);
        _dashedStroke = new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 6f, 4f }, 0f);

        _timeAxis = new NumberAxis() {
            private static final long serialVersionUID = 1L;

            // the ticks count from the start marker, like their labels
            @Override
            protected double calculateLowestVisibleTickValue() {
                final double unit = getTickUnit().getSize();
                final double offset = _markerOffset / 1000.0;
                return Math.ceil((getLowerBound() - offset) / unit) * unit + offset;
            }
        };
        final TickUnits tickUnits = new TickUnits();
        for (double size : TIME_TICKS) {
            tickUnits.add(new NumberTickUnit(size, new TimeFormat()));
        }
        _timeAxis.setStandardTickUnits(tickUnits);
        _timeAxis.setAutoRange(false);
        _timeAxis.setRange(0, 17 * 60);
        _timeAxis.setLabelFont(font);
        _timeAxis.setTickLabelFont(font);

        _valueAxis = new NumberAxis();
        _valueAxis.setAutoRangeIncludesZero(false);
        _valueAxis.setLabelFont(font);
        _valueAxis.setTickLabelFont(font);
        _secondaryAxis = new NumberAxis();
        _secondaryAxis.setAutoRangeIncludesZero(false);
        _secondaryAxis.setLabelFont(font);
        _secondaryAxis.setTickLabelFont(font);

        _curvePlot = new XYPlot(_primary, null, _valueAxis, _primaryRenderer);
        _curvePlot.setRangeAxis(1, _secondaryAxis);
        _curvePlot.setRangeAxisLocation(1, AxisLocation.BOTTOM_OR_RIGHT);
        _curvePlot.setDataset(1, _secondary);
        _curvePlot.setRenderer(1, _secondaryRenderer);
        _curvePlot.mapDatasetToRangeAxis(1, 1);
        _curvePlot.setBackgroundPaint(Color.WHITE);
        _curvePlot.setDomainGridlinePaint(Color.LIGHT_GRAY);
        _curvePlot.setRangeGridlinePaint(Color.LIGHT_GRAY);

        final CombinedDomainXYPlot plot = new CombinedDomainXYPlot(_timeAxis);
        plot.setOrientation(PlotOrientation.VERTICAL);
        plot.add(_curvePlot, 1);

        _chart = new JFreeChart(null, font, plot, false);
        _chart.setBackgroundPaint(Color.WHITE);
    }

    /**
     * @return the chart; its plot is a combined plot whose subplot 0 holds the curves
     */
    public JFreeChart getJFreeChart() {
        return _chart;
    }

    /**
     * Puts a curve on the temperature axis, replacing a curve of the same name.
     */
    public void putPrimaryCurveModel(CurveModel model, Color color) {
        putCurveModel(model, color, _primary);
    }

    /**
     * Puts a curve on the rate of rise axis, replacing a curve of the same name.
     */
    public void putSecondaryCurveModel(CurveModel model, Color color) {
        putCurveModel(model, color, _secondary);
    }

    /**
     * Removes the curve of the given name, if it is on the chart, and stops following it.
     */
    public void removeCurveModel(String name) {
        final CurveEntry entry = _curves.remove(name);
        if (entry == null) {
            return;
        }
        entry.model.removeListener(entry);
        synchronized (_pending) {
            _pending.remove(entry);
        }
        entry.dataset.removeSeries(entry.series);
        applySeriesStyles(entry.dataset);
        for (CommentEntry comment : _comments) {
            if (comment.curveName.equals(name)) {
                placeComment(comment);
            }
        }
        if (entry.dataset == _primary) {
            applyValueRange();
        }
    }

    private void putCurveModel(CurveModel model, Color color, XYSeriesCollection dataset) {
        removeCurveModel(model.getName());
        final CurveEntry entry = new CurveEntry(model, color, dataset);
        _curves.put(model.getName(), entry);
        dataset.addSeries(entry.series);
        applySeriesStyles(dataset);
        model.addListener(entry);
        update(entry, new TreeMap<>(model.getValues()));
    }

    /** Gives each series of a dataset the colour of its curve (series indices move on removal). */
    private void applySeriesStyles(XYSeriesCollection dataset) {
        final XYLineAndShapeRenderer renderer = dataset == _primary ? _primaryRenderer : _secondaryRenderer;
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            final CurveEntry entry = _curves.get(String.valueOf(dataset.getSeriesKey(i)));
            renderer.setSeriesPaint(i, entry.color, false);
            renderer.setSeriesStroke(i, _curveStroke, false);
        }
        _chart.fireChartChanged();
    }

    /** Takes changed curve values over on the FX thread, at most once per pulse for every curve. */
    private void curveChanged(CurveEntry entry, SortedMap<Long, Double> values) {
        final boolean schedule;
        synchronized (_pending) {
            schedule = _pending.isEmpty();
            _pending.put(entry, values);
        }
        if (schedule) {
            runOnFxThread(this::updatePending);
        }
    }

    private void updatePending() {
        final Map<CurveEntry, SortedMap<Long, Double>> pending;
        synchronized (_pending) {
            pending = new HashMap<>(_pending);
            _pending.clear();
        }
        pending.forEach((entry, values) -> {
            if (_curves.get(entry.model.getName()) == entry) {
                update(entry, values);
            }
        });
    }

    private void update(CurveEntry entry, SortedMap<Long, Double> values) {
        final XYSeries series = entry.series;
        series.setNotify(false);
        series.clear();
        for (Map.Entry<Long, Double> value : values.entrySet()) {
            if (value.getValue() != null) {
                series.add(value.getKey() / 1000.0, value.getValue(), false);
            }
        }
        series.setNotify(true);
        for (CommentEntry comment : _comments) {
            if (comment.curveName.equals(entry.model.getName())) {
                placeComment(comment);
            }
        }
        if (entry.dataset == _primary) {
            applyValueRange();
        }
    }

    /**
     * Sets the colour of the prediction marker.
     */
    public void setPredictionColor(Color color) {
        _predictionColor = color;
        if (_predictionMarker != null) {
            _predictionMarker.setPaint(color);
            _predictionMarker.setLabelPaint(color);
        }
    }

    /**
     * Marks a predicted time (e.g. of the first crack), replacing the previous prediction. May be
     * called from any thread.
     *
     * @param time the predicted time in ms
     * @param text the label
     */
    public void setPredictionAnnotation(long time, String text) {
        runOnFxThread(() -> {
            removePredictionMarker();
            _predictionMarker = createMarker(time, text, _predictionColor, _dashedStroke);
            _curvePlot.addDomainMarker(_predictionMarker, Layer.FOREGROUND);
        });
    }

    /**
     * Removes the marked prediction, if any. May be called from any thread.
     */
    public void removePredictionAnnotation() {
        runOnFxThread(this::removePredictionMarker);
    }

    private void removePredictionMarker() {
        if (_predictionMarker != null) {
            _curvePlot.removeDomainMarker(_predictionMarker, Layer.FOREGROUND);
            _predictionMarker = null;
        }
    }

    /**
     * @param minSecs the lower bound of the time axis in seconds
     * @param maxSecs the upper bound of the time axis in seconds
     */
    public void setTimeRange(long minSecs, long maxSecs) {
        _timeAxis.setRange(minSecs, maxSecs);
    }

    /**
     * @return the upper bound of the time axis in seconds
     */
    public double getTimeRangeUpperBound() {
        return _timeAxis.getUpperBound();
    }

    /**
     * @param secs the new upper bound of the time axis in seconds
     */
    public void setTimeRangeUpperBound(long secs) {
        _timeAxis.setRange(_timeAxis.getLowerBound(), secs);
    }

    public void setTimeAxisLabel(String label) {
        _timeAxis.setLabel(label);
    }

    /**
     * Sets the unit and label of the temperature axis; the rate of rise axis shows the same unit.
     */
    public void setValueAxisLabel(Unit unit, String label) {
        _valueUnit = unit;
        _secondaryUnit = unit;
        _valueAxis.setLabel(label);
        _secondaryAxis.setLabel(Messages.m_("RoR") + " (" + label + ")");
    }

    /**
     * @param autoRange true if the temperature axis grows beyond its range when the curves do
     */
    public void setValueAutoRange(boolean autoRange) {
        _valueAutoRange = autoRange;
        _appliedValueRange = null;
        applyValueRange();
    }

    /**
     * Sets the range of the temperature axis.
     *
     * @param unit the unit of min and max; they are converted to the unit of the axis
     */
    public void setValueRange(Unit unit, double min, double max) {
        _valueRange = new Range(convert(min, unit, _valueUnit, false), convert(max, unit, _valueUnit, false));
        _appliedValueRange = null;
        applyValueRange();
    }

    /**
     * Sets the range of the rate of rise axis.
     *
     * @param unit the unit of min and max; they are converted (as differences) to the unit of the axis
     */
    public void setSecondaryValueRange(Unit unit, double min, double max) {
        _secondaryAxis.setRange(convert(min, unit, _secondaryUnit, true), convert(max, unit, _secondaryUnit, true));
    }

    private static double convert(double value, Unit from, Unit to, boolean relative) {
        return from != null ? from.convert(value, to, relative) : value;
    }

    /**
     * Sets the temperature axis to its range, or to the range widened to the curves when it grows
     * with them. A range once set stays (e.g. zoomed by the user) until the wanted range changes.
     */
    private void applyValueRange() {
        if (_valueRange == null) {
            return;
        }
        Range range = _valueRange;
        if (_valueAutoRange) {
            final Range bounds = DatasetUtils.findRangeBounds(_primary, false);
            if (bounds != null) {
                final double margin = VALUE_MARGIN * range.getLength();
                range = Range.combine(range, new Range(bounds.getLowerBound() - margin, bounds.getUpperBound() + margin));
            }
        }
        if (!range.equals(_appliedValueRange)) {
            _appliedValueRange = range;
            _valueAxis.setRange(range);
        }
    }

    /**
     * Marks the time before the start while the start is being detected.
     */
    public void setDetectingMarker() {
        if (_detectingMarker != null) {
            _curvePlot.removeDomainMarker(_detectingMarker, Layer.FOREGROUND);
        }
        _detectingMarker = createMarker(0, Messages.m_("Detecting start ..."), Color.GRAY, _dashedStroke);
        _curvePlot.addDomainMarker(_detectingMarker, Layer.FOREGROUND);
    }

    /**
     * Marks the start of the roast; the time axis counts from it.
     *
     * @param time the start in ms
     */
    public void setStartMarker(long time) {
        if (_detectingMarker != null) {
            _curvePlot.removeDomainMarker(_detectingMarker, Layer.FOREGROUND);
            _detectingMarker = null;
        }
        if (_startMarker != null) {
            _curvePlot.removeDomainMarker(_startMarker, Layer.FOREGROUND);
        }
        _startMarker = createMarker(time, Messages.m_("Start of roast"), Color.DARK_GRAY, _markerStroke);
        _curvePlot.addDomainMarker(_startMarker, Layer.FOREGROUND);
        _markerOffset = time;
        _chart.fireChartChanged();
    }

    /**
     * Marks the end of the roast.
     *
     * @param time the end in ms
     */
    public void setEndMarker(long time) {
        if (_endMarker != null) {
            _curvePlot.removeDomainMarker(_endMarker, Layer.FOREGROUND);
        }
        _endMarker = createMarker(time, Messages.m_("End of roast"), Color.DARK_GRAY, _markerStroke);
        _curvePlot.addDomainMarker(_endMarker, Layer.FOREGROUND);
    }

    /**
     * Lets the time axis count from 0 again instead of from the start marker.
     */
    public void resetMarkerOffset() {
        _markerOffset = 0;
        _chart.fireChartChanged();
    }

    /**
     * Marks a time, e.g. the turning point.
     *
     * @param time the time in ms
     */
    public void addTimeMarker(long time, String label) {
        final ValueMarker marker = createMarker(time, label, Color.GRAY, _dashedStroke);
        _timeMarkers.add(marker);
        _curvePlot.addDomainMarker(marker, Layer.FOREGROUND);
    }

    /**
     * Shades the between-batch time, replacing the previous one.
     *
     * @param start the start in ms
     * @param end the end in ms
     */
    public void setBetweenBatchAnnotation(long start, long end) {
        if (_betweenBatchMarker != null) {
            _curvePlot.removeDomainMarker(_betweenBatchMarker, Layer.BACKGROUND);
        }
        _betweenBatchMarker = new IntervalMarker(start / 1000.0, end / 1000.0, new Color(200, 200, 200, 60));
        _betweenBatchMarker.setLabel(Messages.m_("Between batch time"));
        _betweenBatchMarker.setLabelFont(_font);
        _betweenBatchMarker.setLabelBackgroundColor(LABEL_BACKGROUND);
        _betweenBatchMarker.setLabelAnchor(RectangleAnchor.BOTTOM);
        _betweenBatchMarker.setLabelTextAnchor(TextAnchor.BOTTOM_CENTER);
        _curvePlot.addDomainMarker(_betweenBatchMarker, Layer.BACKGROUND);
    }

    /** A marker of a time; its label stands at the top, or at the bottom for the dashed ones. */
    private ValueMarker createMarker(long time, String label, Color color, Stroke stroke) {
        final ValueMarker marker = new ValueMarker(time / 1000.0, color, stroke);
        marker.setLabel(label);
        marker.setLabelFont(_font);
        marker.setLabelPaint(color);
        marker.setLabelBackgroundColor(LABEL_BACKGROUND);
        final boolean top = stroke == _markerStroke;
        marker.setLabelAnchor(top ? RectangleAnchor.TOP_RIGHT : RectangleAnchor.BOTTOM_RIGHT);
        marker.setLabelTextAnchor(top ? TextAnchor.TOP_LEFT : TextAnchor.BOTTOM_LEFT);
        return marker;
    }

    /**
     * Shows a comment on a curve, in black on the comment colour.
     */
    public void addComment(RoastingComment comment, String curveName) {
        addComment(comment, Color.BLACK, SwingUtil.COLOR_COMMENTS, curveName);
    }

    /**
     * Shows a comment (or event) pointing at the curve of the given name at the comment's time.
     * It is shown once that curve has values and follows them.
     */
    public void addComment(RoastingComment comment, Color color, Color background, String curveName) {
        final XYPointerAnnotation annotation = new XYPointerAnnotation(getCommentText(comment), 0, 0, -Math.PI / 2);
        annotation.setFont(_font);
        annotation.setPaint(color);
        annotation.setArrowPaint(color);
        annotation.setBackgroundPaint(background);
        annotation.setOutlineVisible(true);
        annotation.setOutlinePaint(color);
        annotation.setTextAnchor(TextAnchor.BOTTOM_CENTER);
        final CommentEntry entry = new CommentEntry(comment, curveName, annotation);
        _comments.add(entry);
        placeComment(entry);
    }

    /**
     * Shows the changed time and text of a comment.
     */
    public void updateComment(RoastingComment comment) {
        for (CommentEntry entry : _comments) {
            if (entry.comment == comment) {
                entry.annotation.setText(getCommentText(comment));
                placeComment(entry);
            }
        }
    }

    /**
     * Removes a comment from the curve of the given name.
     */
    public void removeComment(RoastingComment comment, String curveName) {
        for (Iterator<CommentEntry> it = _comments.iterator(); it.hasNext();) {
            final CommentEntry entry = it.next();
            if (entry.comment == comment && entry.curveName.equals(curveName)) {
                it.remove();
                detach(entry);
            }
        }
    }

    private static String getCommentText(RoastingComment comment) {
        if (comment.getEvent() == null) {
            return comment.getText() != null ? comment.getText() : "";
        }
        final String label = SwingUtil.getEventLabel(comment.getEvent());
        return comment.getText() != null ? label + ": " + comment.getText() : label;
    }

    /** Puts a comment's pointer on its curve, or takes it off while the curve has no value. */
    private void placeComment(CommentEntry entry) {
        final CurveEntry curve = _curves.get(entry.curveName);
        final double x = entry.comment.getTime() / 1000.0;
        final Double y = curve != null ? valueAt(curve.series, x) : null;
        final XYLineAndShapeRenderer renderer = curve != null && curve.dataset == _secondary ? _secondaryRenderer
                : _primaryRenderer;
        if (y == null || renderer != entry.renderer) {
            detach(entry);
        }
        if (y != null) {
            entry.annotation.setX(x);
            entry.annotation.setY(y);
            if (entry.renderer == null) {
                entry.renderer = renderer;
                renderer.addAnnotation(entry.annotation);
            }
        }
    }

    private static void detach(CommentEntry entry) {
        if (entry.renderer != null) {
            entry.renderer.removeAnnotation(entry.annotation);
            entry.renderer = null;
        }
    }

    /**
     * @return the value of a curve at x, linearly interpolated; before the first or after the last
     *         point the nearest value; null for an empty curve
     */
    private static Double valueAt(XYSeries series, double x) {
        final int count = series.getItemCount();
        if (count == 0) {
            return null;
        }
        final int index = series.indexOf(x);
        if (index >= 0) {
            return series.getY(index).doubleValue();
        }
        final int next = -index - 1;
        if (next == 0) {
            return series.getY(0).doubleValue();
        }
        if (next == count) {
            return series.getY(count - 1).doubleValue();
        }
        final double x0 = series.getX(next - 1).doubleValue();
        final double y0 = series.getY(next - 1).doubleValue();
        final double x1 = series.getX(next).doubleValue();
        final double y1 = series.getY(next).doubleValue();
        return y0 + (y1 - y0) * (x - x0) / (x1 - x0);
    }

    /**
     * Shades a time range (e.g. a roast phase) behind the curves.
     *
     * @param start the start in ms
     * @param end the end in ms
     * @param referenceTime the length of the range in the reference roast in ms, may be null
     * @return the area, to be removed with {@link #removeAreaAnnotatation(AreaAnnotation)}
     * @throws IllegalArgumentException if the range ends before it starts
     */
    public AreaAnnotation annotateArea(Long start, Long end, Long referenceTime, String text, Color color) {
        final AreaAnnotation annotation = new AreaAnnotation(start, end, referenceTime, text, color, _font);
        _primaryRenderer.addAnnotation(annotation, Layer.BACKGROUND);
        return annotation;
    }

    public void removeAreaAnnotatation(AreaAnnotation annotation) {
        _primaryRenderer.removeAnnotation(annotation);
    }

    private static void runOnFxThread(Runnable runnable) {
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }

    /** A curve on the chart; it follows the changes of its model. */
    private final class CurveEntry implements CurveListener {
        private final CurveModel model;
        private final Color color;
        private final XYSeriesCollection dataset;
        private final XYSeries series;

        CurveEntry(CurveModel model, Color color, XYSeriesCollection dataset) {
            this.model = model;
            this.color = color;
            this.dataset = dataset;
            this.series = new XYSeries(model.getName(), true, true);
        }

        @Override
        public void curveChanged(CurveModel source) {
            // copied on the changing thread, where the values are consistent
            CurveChart.this.curveChanged(this, new TreeMap<>(model.getValues()));
        }
    }

    /** A comment on the chart; renderer is null while it is not shown. */
    private static final class CommentEntry {
        private final RoastingComment comment;
        private final String curveName;
        private final XYPointerAnnotation annotation;
        private XYLineAndShapeRenderer renderer;

        CommentEntry(RoastingComment comment, String curveName, XYPointerAnnotation annotation) {
            this.comment = comment;
            this.curveName = curveName;
            this.annotation = annotation;
        }
    }

    /** Formats the seconds of the time axis as minutes and seconds from the start marker. */
    private final class TimeFormat extends NumberFormat {
        private static final long serialVersionUID = 1L;

        @Override
        public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
            return toAppendTo.append(SwingUtil.formatTime(Math.round(number * 1000) - _markerOffset));
        }

        @Override
        public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
            return format((double) number, toAppendTo, pos);
        }

        @Override
        public Number parse(String source, ParsePosition parsePosition) {
            parsePosition.setErrorIndex(parsePosition.getIndex());
            return null;
        }
    }
}
