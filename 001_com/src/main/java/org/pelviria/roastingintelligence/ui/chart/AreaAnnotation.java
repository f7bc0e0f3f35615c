package org.pelviria.roastingintelligence.ui.chart;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.text.TextUtils;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.TextAnchor;
import org.pelviria.roastingintelligence.util.SwingUtil;

/**
 * A shaded time range of the chart (e.g. the drying, Maillard or development phase), labelled with
 * its text, its length and, if known, the length of the same range in the reference roast.
 */
public class AreaAnnotation extends AbstractXYAnnotation {

    private static final double PADDING = 3.0;

    private final long _start;
    private final long _end;
    private final Long _referenceTime;
    private final String _text;
    private final Color _color;
    private final Font _font;

    /**
     * @param start the start of the range in ms
     * @param end the end of the range in ms
     * @param referenceTime the length of the same range in the reference roast in ms, may be null
     * @param text the label
     * @param color the fill colour (translucent colours let the grid shine through)
     * @param font the label font
     */
    public AreaAnnotation(long start, long end, Long referenceTime, String text, Color color, Font font) {
        if (end < start) {
            throw new IllegalArgumentException(String.format("Area ends (%d) before it starts (%d)", end, start));
        }
        _start = start;
        _end = end;
        _referenceTime = referenceTime;
        _text = text;
        _color = color;
        _font = font;
    }

    /**
     * @return the start of the range in ms
     */
    public double getX1() {
        return _start;
    }

    /**
     * @return the end of the range in ms
     */
    public double getX2() {
        return _end;
    }

    /**
     * @return the label: the text, the length of the range and the reference length in brackets
     */
    public String getLabel() {
        final StringBuilder label = new StringBuilder();
        if (_text != null) {
            label.append(_text).append(' ');
        }
        label.append(SwingUtil.formatTime(_end - _start));
        if (_referenceTime != null) {
            label.append(" (").append(SwingUtil.formatTime(_referenceTime)).append(')');
        }
        return label.toString();
    }

    @Override
    public void draw(Graphics2D g2, XYPlot plot, Rectangle2D dataArea, ValueAxis domainAxis, ValueAxis rangeAxis,
            int rendererIndex, PlotRenderingInfo info) {
        final RectangleEdge edge = plot.getDomainAxisEdge();
        // the chart's time axis is in seconds
        double x1 = domainAxis.valueToJava2D(_start / 1000.0, dataArea, edge);
        double x2 = domainAxis.valueToJava2D(_end / 1000.0, dataArea, edge);
        x1 = Math.max(Math.min(x1, x2), dataArea.getMinX());
        x2 = Math.min(Math.max(x1, x2), dataArea.getMaxX());
        if (x2 <= x1) {
            return;
        }
        final Shape area = new Rectangle2D.Double(x1, dataArea.getMinY(), x2 - x1, dataArea.getHeight());
        g2.setPaint(_color);
        g2.fill(area);

        final Shape clip = g2.getClip();
        g2.clip(area);
        g2.setFont(_font);
        g2.setPaint(new Color(_color.getRed(), _color.getGreen(), _color.getBlue()).darker());
        // below the labels of the start and end markers
        final double top = dataArea.getMinY() + g2.getFontMetrics().getHeight() * 1.5 + PADDING;
        TextUtils.drawAlignedString(getLabel(), g2, (float) ((x1 + x2) / 2), (float) top, TextAnchor.TOP_CENTER);
        g2.setClip(clip);
        addEntity(info, area, rendererIndex, getLabel(), null);
    }

    // identity: the renderer removes annotations by equals, and two areas must never stand for each other
    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
