/*
 * Tests the curves table model. It builds one row per whole second across all curves, newest
 * first, and one column per curve after the time column. Updates from a live curve are applied on
 * the Swing thread, and static curves can be removed.
 */
package org.pelviria.roastingintelligence.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.util.Messages;

import com.pelviria.util.model.Unit;

class CurvesFrameTest {

    @Test
    void tableHasOneRowPerSecondLatestFirstAndDropsStaticCurves() throws Exception {
        CurvesFrame.CurvesTableModel table = new CurvesFrame.CurvesTableModel();
        StandardCurveModel live = new StandardCurveModel("beanTemperature", Unit.CELSIUS);
        live.getValues().put(0L, 200.0);
        StandardCurveModel reference = new StandardCurveModel("Perfect beanTemperature", Unit.CELSIUS);
        reference.getValues().put(1500L, 190.0);
        // The flag marks live as a live curve and reference as static; removeStaticModels later
        // drops only the static one.
        table.addCurveModel(live, true);
        table.addCurveModel(reference, false);
        assertEquals(3, table.getColumnCount());
        // The points at 0 ms and 1500 ms give rows for 0:00 and 0:01, newest first; the live curve
        // has no value at 1 s, so its cell is null.
        assertEquals(2, table.getRowCount());
        assertEquals("0:01", table.getValueAt(0, 0));
        assertEquals(String.format("%.1f", 190.0), table.getValueAt(0, 2));
        assertNull(table.getValueAt(0, 1));

        // a live curve grows on its own thread; the table takes it over on the Swing thread
        live.getValues().put(2200L, 180.0);
        live.fireCurveChanged();
        // An empty task run with invokeAndWait returns only after the update queued by
        // fireCurveChanged has run.
        SwingUtilities.invokeAndWait(() -> { });
        // 2200 ms adds a 0:02 row, which is now first.
        assertEquals(3, table.getRowCount());
        assertEquals(String.format("%.1f", 180.0), table.getValueAt(0, 1));

        table.removeStaticModels();
        assertEquals(2, table.getColumnCount());
        // A column name is the translated curve name followed by its unit in brackets.
        assertEquals(Messages.m_("beanTemperature") + " [°C]", table.getColumnName(1));
    }
}
