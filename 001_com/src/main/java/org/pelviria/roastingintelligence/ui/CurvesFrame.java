package org.pelviria.roastingintelligence.ui;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.pelviria.roastingintelligence.model.CurveListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.SwingUtil;

/**
 * The "measurement values" window: a table of the values of the live and reference curves, one
 * row per second, the latest time first.
 */
public class CurvesFrame extends JFrame {
    private static final long serialVersionUID = 1L;

    private final CurvesTableModel _tableModel = new CurvesTableModel();

    public CurvesFrame() {
        super(Messages.m_("Measurement values"));
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        final JTable table = new JTable(_tableModel);
        final DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.RIGHT);
        table.setDefaultRenderer(Object.class, renderer);
        table.setFillsViewportHeight(true);
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        setSize(600, 400);
    }

    public CurvesTableModel getTableModel() {
        return _tableModel;
    }

    /**
     * Adds a column for a curve.
     *
     * @param live true if the column follows the curve's changes; false for a static (reference)
     *            curve, removed again by {@link CurvesTableModel#removeStaticModels()}
     */
    public void addCurveModel(CurveModel model, boolean live) {
        _tableModel.addCurveModel(model, live);
    }

    @Override
    public void dispose() {
        _tableModel.removeAll();
        super.dispose();
    }

    /**
     * The table of the curves' values. It is changed on the Swing thread; live curves may change
     * on any thread.
     */
    public static class CurvesTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;

        private final List<Column> _columns = new ArrayList<>();
        /** The first and last second over all curves. */
        private long _first;
        private long _last = -1;

        public void addCurveModel(CurveModel model, boolean live) {
            final Column column = new Column(model, live);
            column.values = new TreeMap<>(model.getValues());
            _columns.add(column);
            if (live) {
                model.addListener(column);
            }
            updateRows();
            fireTableStructureChanged();
        }

        /**
         * Removes the columns of the static (reference) curves.
         */
        public void removeStaticModels() {
            if (_columns.removeIf(c -> !c.live)) {
                updateRows();
                fireTableStructureChanged();
            }
        }

        /** Removes every column and stops following the live curves. */
        void removeAll() {
            for (Column column : _columns) {
                column.model.removeListener(column);
            }
            _columns.clear();
            updateRows();
            fireTableStructureChanged();
        }

        private void updateRows() {
            long first = Long.MAX_VALUE;
            long last = Long.MIN_VALUE;
            for (Column column : _columns) {
                if (!column.values.isEmpty()) {
                    first = Math.min(first, Math.floorDiv(column.values.firstKey(), 1000L));
                    last = Math.max(last, Math.floorDiv(column.values.lastKey(), 1000L));
                }
            }
            _first = first;
            _last = first <= last ? last : first - 1;
        }

        @Override
        public int getRowCount() {
            return (int) (_last - _first + 1);
        }

        @Override
        public int getColumnCount() {
            return _columns.size() + 1;
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                return Messages.m_("Time");
            }
            final CurveModel model = _columns.get(column - 1).model;
            final String name = Messages.m_(model.getName());
            return model.getUnit() != null ? name + " [" + model.getUnit() + "]" : name;
        }

        /**
         * @return the time of the row (its second) in ms
         */
        public long getTime(int row) {
            return (_last - row) * 1000L;
        }

        @Override
        public Object getValueAt(int row, int column) {
            final long time = getTime(row);
            if (column == 0) {
                return SwingUtil.formatTime(time);
            }
            // the latest value within the row's second
            final Map.Entry<Long, Double> value = _columns.get(column - 1).values.floorEntry(time + 999);
            if (value == null || value.getKey() < time || value.getValue() == null) {
                return null;
            }
            return String.format("%.1f", value.getValue());
        }

        private void update(Column column, NavigableMap<Long, Double> values) {
            if (!_columns.contains(column)) {
                return;
            }
            column.values = values;
            final int rows = getRowCount();
            updateRows();
            if (getRowCount() != rows) {
                fireTableDataChanged();
            } else {
                fireTableRowsUpdated(0, rows - 1);
            }
        }

        /** The column of one curve. */
        private final class Column implements CurveListener {
            private final CurveModel model;
            private final boolean live;
            private NavigableMap<Long, Double> values;

            Column(CurveModel model, boolean live) {
                this.model = model;
                this.live = live;
            }

            @Override
            public void curveChanged(CurveModel source) {
                // copied on the changing thread, shown on the Swing thread
                final NavigableMap<Long, Double> copy = new TreeMap<>(model.getValues());
                SwingUtilities.invokeLater(() -> update(this, copy));
            }
        }
    }
}
