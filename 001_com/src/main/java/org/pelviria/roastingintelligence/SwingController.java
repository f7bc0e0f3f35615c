/*
 * Shows the roasting application's data in Swing windows: a tabbed roasts window with completed
 * and scheduled roasts, a keyboard shortcut dialog, and Java2D label printing, and it also zips
 * the log folder. Completed roasts are gathered by a SwingWorker off the event thread from the
 * persister's outbox and sent files plus the server connection for the selected machine. They are
 * then handed to a table model that puts the running roast first. The running RoastingModel is
 * held in a volatile field and read when each load finishes. Window bounds are restored from
 * java.util.prefs Preferences and written back on every move or resize. createSummary builds the
 * text lines that both printing and the summary callers share.
 */
package org.pelviria.roastingintelligence;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.service.RoastPersister;
import org.pelviria.roastingintelligence.ui.CurvesFrame;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.RoastFilters;
import org.pelviria.roastingintelligence.util.SwingUtil;

/**
 * The bridge to the Swing windows: the completed and scheduled roasts, the keyboard shortcuts,
 * the legacy (Java2D) printing, the state of the measurement values window and the packing of the
 * log files. The windows are used on the Swing event thread.
 */
public class SwingController {
    private static final Log _log = LogFactory.getLog(SwingController.class);

    /**
     * Key prefixes in the preferences: each window's bounds live under prefix + ".bounds.x", ".y",
     * ".width" and ".height", so changing a prefix drops the saved bounds.
     */
    private static final String ROASTS_FRAME = "RoastsFrame";
    private static final String CURVES_FRAME = "CurvesFrame";

    private final PreferencesStore _preferences;
    private final AppModel _appModel;
    private final CsarConnection _connection;

    /**
     * Volatile because setRoastingModel writes it directly while done() of the loading worker
     * reads it on the event thread; the table shows whichever roast is current when loading
     * finishes.
     */
    private volatile RoastingModel _roastingModel;

    /**
     * Created by createRoastsFrame and reused; setRoastingModel and close reach these fields only
     * through invokeLater.
     */
    private JFrame _roastsFrame;
    private JTabbedPane _roastsTabs;
    private CompletedTableModel _completedTableModel;
    private ScheduledTableModel _scheduledTableModel;
    private JDialog _shortcutsDialog;

    /**
     * Creates no windows; setup or the first showRoasts does.
     */
    public SwingController(PreferencesStore preferences, AppModel appModel, CsarConnection connection) {
        _preferences = preferences;
        _appModel = appModel;
        _connection = connection;
    }

    /**
     * Sets the system look and feel and creates the roasts window (hidden). Runs on the Swing
     * thread.
     */
    public void setup() {
        // A failure is only logged, and the default look and feel stays in use.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (final Exception ex) {
            _log.warn("Error setting the system look and feel", ex);
        }
        // The frame is created hidden; showRoasts fills and shows it.
        createRoastsFrame();
    }

    private void createRoastsFrame() {
        _completedTableModel = new CompletedTableModel();
        _scheduledTableModel = new ScheduledTableModel();
        _roastsTabs = new JTabbedPane();
        // Tab order matters: index 0 is completed and index 1 is scheduled, as showRoasts' tab
        // parameter expects.
        _roastsTabs.addTab(Messages.m_("Completed roasts"), createTable(_completedTableModel));
        _roastsTabs.addTab(Messages.m_("Scheduled roasts"), createTable(_scheduledTableModel));
        _roastsFrame = new JFrame(Messages.m_("Roasts"));
        // Hiding keeps the frame, its tables and its bounds listener alive so showRoasts can reuse
        // them; only close disposes it.
        _roastsFrame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        _roastsFrame.getContentPane().add(_roastsTabs);
        // Default size only: restoreFrameState replaces it when stored bounds exist, otherwise it
        // centers the frame at this size.
        _roastsFrame.setSize(900, 500);
        restoreFrameState(_roastsFrame, ROASTS_FRAME);
    }

    private static JScrollPane createTable(AbstractTableModel model) {
        final JTable table = new JTable(model);
        // The row sorter reorders the view only; the model keeps its loaded order, with the
        // running roast first and then the latest first.
        table.setAutoCreateRowSorter(true);
        table.setFillsViewportHeight(true);
        return new JScrollPane(table);
    }

    /**
     * Shows the roasts window with fresh data.
     *
     * @param tab 0 for the completed roasts, 1 for the scheduled roasts
     */
    public void showRoasts(int tab) {
        // Covers a call to showRoasts before setup.
        if (_roastsFrame == null) {
            createRoastsFrame();
        }
        // Scheduled roasts are set at once, while completed roasts load asynchronously, so the
        // completed tab shows its previous rows until the worker finishes.
        _scheduledTableModel.setScheduled(_appModel.getScheduledRoasts());
        loadCompletedRoasts();
        // An index other than 0 or 1 makes JTabbedPane throw IndexOutOfBoundsException.
        _roastsTabs.setSelectedIndex(tab);
        _roastsFrame.setVisible(true);
        _roastsFrame.toFront();
    }

    /** Loads the local and the server's completed roasts in the background into the table. */
    private void loadCompletedRoasts() {
        // Each call starts a new worker; when two overlap, the one that finishes last decides the
        // table's contents.
        new SwingWorker<List<Roast>, Void>() {
            @Override
            protected List<Roast> doInBackground() {
                // Runs off the event thread, so the file reads and the server call do not block
                // the windows.
                return getCompletedRoasts();
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows a failure of doInBackground as an ExecutionException, which
                    // is logged; the table then keeps its previous rows.
                    _completedTableModel.setRoasts(get(), _roastingModel);
                } catch (final Exception ex) {
                    _log.error("Error loading completed roasts", ex);
                }
            }
        }.execute();
    }

    /**
     * @return the roasts waiting in the outbox, the sent ones and those the server holds for the
     *         selected machine (each roast once, by its start date), the latest first
     */
    List<Roast> getCompletedRoasts() {
        // Local roasts are always kept, duplicates among local files included; only server roasts
        // are checked against the start dates already present.
        final List<Roast> roasts = new ArrayList<>();
        final RoastPersister persister = _appModel.getRoastPersister();
        final List<File> files = new ArrayList<>();
        // List.of accepts no null array or null entry; either would throw NullPointerException
        // inside the worker.
        files.addAll(List.of(persister.getFilesToUpload(RoastFilters.FILE_FILTER)));
        files.addAll(List.of(persister.getSentFiles(RoastFilters.FILE_FILTER)));
        for (File file : files) {
            try {
                // An unreadable file is logged and skipped, so one bad file does not hide the
                // others.
                roasts.add(persister.read(file));
            } catch (final IOException ex) {
                _log.warn("Error reading roast file " + file, ex);
            }
        }
        // Without a selected machine only the local roasts are listed.
        final Machine machine = _appModel.getSelectedMachine();
        if (machine != null) {
            try {
                // known.add returns false for a date already present, so a server roast whose
                // start date matches a local roast or an earlier server roast is skipped: with
                // local {10:00} and server [10:00, 11:00, 11:00], one 11:00 roast is added.
                final Set<Date> known = roasts.stream().map(Roast::getStartDate).collect(Collectors.toCollection(HashSet::new));
                for (Roast roast : _connection.getRoasts(machine.getId())) {
                    if (known.add(roast.getStartDate())) {
                        roasts.add(roast);
                    }
                }
            } catch (final RuntimeException ex) {
                // offline: the local roasts are shown
                _log.warn("Error loading the completed roasts from the server", ex);
            }
        }
        // Newest start date first and roasts without a start date last, e.g. 11:00, 10:00, null.
        roasts.sort(Comparator.comparing(Roast::getStartDate, Comparator.nullsLast(Comparator.reverseOrder())));
        return roasts;
    }

    /**
     * Shows the keyboard shortcuts. Runs on the Swing thread.
     */
    public void showKeyboardShortcuts() {
        // Built once and reused; closing only hides it, so the shortcut texts are fixed at the
        // first showing.
        if (_shortcutsDialog == null) {
            final String[][] shortcuts = getKeyboardShortcuts();
            final JTable table = new JTable(new AbstractTableModel() {
                private static final long serialVersionUID = 1L;

                @Override
                public int getRowCount() {
                    return shortcuts.length;
                }

                @Override
                public int getColumnCount() {
                    return 2;
                }

                @Override
                public Object getValueAt(int row, int column) {
                    // Each row of getKeyboardShortcuts has exactly two entries, key and
                    // description, matching getColumnCount.
                    return shortcuts[row][column];
                }
            });
            table.setTableHeader(null);
            table.setFillsViewportHeight(true);
            table.getColumnModel().getColumn(0).setPreferredWidth(120);
            table.getColumnModel().getColumn(1).setPreferredWidth(380);
            // No owner frame; setLocationRelativeTo(null) centers the dialog on the screen.
            _shortcutsDialog = new JDialog((JFrame) null, Messages.m_("Keyboard shortcuts"));
            _shortcutsDialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
            _shortcutsDialog.getContentPane().add(new JScrollPane(table));
            _shortcutsDialog.setSize(520, 420);
            _shortcutsDialog.setLocationRelativeTo(null);
        }
        _shortcutsDialog.setVisible(true);
        _shortcutsDialog.toFront();
    }

    /**
     * @return the shortcuts of the menus and the main window: key and what it does
     */
    static String[][] getKeyboardShortcuts() {
        // Chooses the Cmd or the Ctrl labels from the operating system that commons-lang reports.
        final boolean mac = SystemUtils.IS_OS_MAC;
        // E.g. "Ctrl+" on non-Mac systems, so the first row reads "Ctrl+S" there and "Cmd+S" on a
        // Mac.
        final String mod = Messages.m_(mac ? "Cmd" : "Ctrl") + "+";
        return new String[][] {
                { mod + "S", Messages.m_("Start roasting") + " / " + Messages.m_("Force start") + " / " + Messages.m_("Stop roasting") },
                { mac ? Messages.m_("Cmd+1") : Messages.m_("Ctrl+1"), SwingUtil.getEventLabel("firstCrack") },
                { mac ? Messages.m_("Cmd+2") : Messages.m_("Ctrl+2"), SwingUtil.getEventLabel("secondCrack") },
                { mac ? Messages.m_("Cmd+3") : Messages.m_("Ctrl+3"), SwingUtil.getEventLabel("colorChange") },
                { mod + "X", Messages.m_("Abort roasting") },
                { mod + "F", Messages.m_("Save roast") },
                { mod + "R", Messages.m_("Reset chart axes") },
                { "+ / -, \u2191 / \u2193", Messages.m_("Increase/decrease gas control (during roasting)") },
                { mod + "D", Messages.m_("Synchronize") },
                { mod + "P", Messages.m_("Preferences") },
                { mod + "C", Messages.m_("Completed roasts") },
                { mod + "U", Messages.m_("Scheduled roasts") },
                { mod + "L", Messages.m_("Export log files") },
                { mod + "H", Messages.m_("Online help") },
                { mac ? Messages.m_("Cmd+Click") : Messages.m_("Ctrl+Click"), Messages.m_("Select/deselect a single entry") },
                { Messages.m_("Shift+Up/Down"), Messages.m_("Select multiple adjacent entries") },
                { Messages.m_("Double-click"), Messages.m_("Edit an entry") }
        };
    }

    /**
     * Zips the files of the log folder of the data directory.
     *
     * @param zip the file written
     */
    public void packFiles(File zip) throws IOException {
        // Files.walk throws NoSuchFileException when the log folder is missing; by then the zip
        // stream is already open, so the zip file has been created or truncated.
        final Path logDir = new File(_appModel.getDataDirectory(), "log").toPath();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
                Stream<Path> paths = Files.walk(logDir)) {
            // Only regular files, sorted by path so the entry order is stable; the loop uses an
            // Iterable cast rather than forEach so the IOException of Files.copy can propagate.
            for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile).sorted()::iterator) {
                // Entry names are relative to the log folder and use '/' as ZIP requires, e.g.
                // "sub\app.log" on Windows becomes "sub/app.log".
                out.putNextEntry(new ZipEntry(logDir.relativize(path).toString().replace(File.separatorChar, '/')));
                Files.copy(path, out);
                out.closeEntry();
            }
        }
        _log.info("Packed log files into " + zip);
    }

    /**
     * Prints the label of one roast on a page format the user chooses (legacy Java2D printing).
     * Runs on the Swing thread.
     */
    public void printRoastCustom(Roast roast) {
        final PrinterJob job = PrinterJob.getPrinterJob();
        final PageFormat defaultPage = job.defaultPage();
        final PageFormat pageFormat = job.pageDialog(defaultPage);
        // the dialog answers the page it was given when cancelled
        if (pageFormat != defaultPage) {
            // Nothing is printed when the page dialog is cancelled; otherwise the chosen format is
            // used for the single label.
            print(job, pageFormat, new Roast[] { roast });
        }
    }

    /**
     * Prints the labels of several roasts, one per page (legacy Java2D printing). Runs on the Swing
     * thread.
     */
    public void printRoastsBulk(Roast[] roasts) {
        final PrinterJob job = PrinterJob.getPrinterJob();
        // No page dialog here: the default page format is used, although print still shows the
        // print dialog.
        print(job, job.defaultPage(), roasts);
    }

    private void print(PrinterJob job, PageFormat pageFormat, Roast[] roasts) {
        job.setJobName(Messages.m_("Print roast label (legacy)"));
        // One Printable serves every page; it answers NO_SUCH_PAGE after the last roast.
        job.setPrintable(new RoastPrintable(roasts), pageFormat);
        // printDialog returns false on cancel, and then nothing is printed and no error is shown.
        if (job.printDialog()) {
            try {
                job.print();
            } catch (final PrinterException ex) {
                _log.error("Error printing roasts", ex);
                // A printing failure is both logged and shown in an error dialog centered on the
                // screen.
                JOptionPane.showMessageDialog(null, ex.getMessage(), Messages.m_("Error"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * The lines describing a roast: its profile, its lot, its weights (start, end and loss), its
     * roasting time and the times of its events.
     */
    public List<String> createSummary(Roast roast) {
        final List<String> lines = new ArrayList<>();
        // An unknown profile id is shown as "No profile", just like a missing one.
        final Profile profile = roast.getProfile() != null ? _appModel.getProfiles().get(roast.getProfile()) : null;
        lines.add(Messages.m_("Profile") + ": " + (profile != null ? profile.getName() : Messages.m_("No profile")));
        final Lot lot = roast.getLot();
        if (lot != null) {
            // The ID tag and a space come before the lot name only when the tag is present.
            lines.add(Messages.m_("Lot") + ": " + (lot.getIdTag() != null ? lot.getIdTag() + " " : "") + lot.getName());
        }
        // The weight line appears when at least one weight is known; a missing weight and an
        // unknown loss are each shown as "-".
        if (roast.getStartWeight() != null || roast.getEndWeight() != null) {
            lines.add(Messages.m_("Weight (Start / End / Loss)") + ": " + formatWeight(roast.getStartWeight()) + " / "
                    + formatWeight(roast.getEndWeight()) + " / " + formatLoss(roast));
        }
        final Long duration = getDuration(roast);
        if (duration != null) {
            lines.add(Messages.m_("Roasting time") + ": " + SwingUtil.formatTime(duration));
        }
        for (Map.Entry<String, Long> event : roast.getEventTimes().entrySet()) {
            // Only events listed in Defaults.EVENTS are printed, in the iteration order of the
            // roast's event map.
            if (ArrayUtils.contains(Defaults.EVENTS, event.getKey())) {
                lines.add(SwingUtil.getEventLabel(event.getKey()) + ": " + SwingUtil.formatTime(event.getValue()));
            }
        }
        return lines;
    }

    private static Long getDuration(Roast roast) {
        // Milliseconds between end and start, null unless both dates are set: a start and an end
        // 12.5 minutes apart give 750000.
        return roast.getStartDate() != null && roast.getEndDate() != null
                ? roast.getEndDate().getTime() - roast.getStartDate().getTime() : null;
    }

    private static String formatWeight(Measure weight) {
        // Two decimals in the default locale, e.g. 12.5 with its unit becomes "12.50" followed by
        // the unit's string form.
        return weight != null ? String.format("%.2f %s", weight.getAmount(), weight.getUnit()) : "-";
    }

    /** The weight loss in percent of the start weight, "-" unless both weights are known. */
    private static String formatLoss(Roast roast) {
        final Measure start = roast.getStartWeight();
        final Measure end = roast.getEndWeight();
        // Returning early on a zero start weight keeps the division below from dividing by zero.
        if (start == null || end == null || start.getAmount() == 0) {
            return "-";
        }
        // The end weight is converted to the start weight's unit first: start 10 kg and end 8500 g
        // give (10 − 8.5) / 10 × 100 = "15.0 %".
        final double loss = (start.getAmount() - end.toUnit(start.getUnit()).getAmount()) / start.getAmount() * 100;
        return String.format("%.1f %%", loss);
    }

    /**
     * Restores the bounds of the measurement values window and keeps them up to date in the
     * preferences.
     */
    public void restoreFrameState(CurvesFrame frame) {
        // The measurement values window gets its own key prefix, apart from the roasts window.
        restoreFrameState(frame, CURVES_FRAME);
    }

    private void restoreFrameState(Window window, String name) {
        final Preferences prefs = _preferences.getPreferences();
        // Missing keys give -1; stored bounds are applied only when both width and height are
        // positive, otherwise the window is centered at its current size.
        final int x = prefs.getInt(name + ".bounds.x", -1);
        final int y = prefs.getInt(name + ".bounds.y", -1);
        final int width = prefs.getInt(name + ".bounds.width", -1);
        final int height = prefs.getInt(name + ".bounds.height", -1);
        if (width > 0 && height > 0) {
            window.setBounds(x, y, width, height);
        } else {
            window.setLocationRelativeTo(null);
        }
        // Bounds are saved on every move and resize, so no separate save on closing is needed;
        // each call adds one more listener to the window.
        window.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentMoved(ComponentEvent e) {
                storeFrameState(window, name);
            }

            @Override
            public void componentResized(ComponentEvent e) {
                storeFrameState(window, name);
            }
        });
    }

    private void storeFrameState(Window window, String name) {
        final Preferences prefs = _preferences.getPreferences();
        // All four values are written each time, so a restore always reads one consistent set of
        // bounds.
        prefs.putInt(name + ".bounds.x", window.getX());
        prefs.putInt(name + ".bounds.y", window.getY());
        prefs.putInt(name + ".bounds.width", window.getWidth());
        prefs.putInt(name + ".bounds.height", window.getHeight());
    }

    /**
     * Sets the running roast (null when none runs); the completed roasts show it first.
     */
    public void setRoastingModel(RoastingModel roastingModel) {
        // The field is set at once; the table is reloaded on the event thread only while the
        // roasts window is visible, and a hidden window is reloaded by showRoasts when shown.
        _roastingModel = roastingModel;
        SwingUtilities.invokeLater(() -> {
            if (_roastsFrame != null && _roastsFrame.isVisible()) {
                loadCompletedRoasts();
            }
        });
    }

    /**
     * Closes the Swing windows.
     */
    public void close() {
        // Disposing runs on the event thread; windows never created are skipped.
        SwingUtilities.invokeLater(() -> {
            if (_roastsFrame != null) {
                _roastsFrame.dispose();
            }
            if (_shortcutsDialog != null) {
                _shortcutsDialog.dispose();
            }
        });
    }

    private String getProfileName(Long profileId) {
        // Null for a null id or an id the application model does not know.
        final Profile profile = profileId != null ? _appModel.getProfiles().get(profileId) : null;
        return profile != null ? profile.getName() : null;
    }

    /** The completed roasts, the running roast first. */
    private final class CompletedTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;

        /**
         * The column order must match the cases in getValueAt, where the default case is the last
         * column, the status.
         */
        private final String[] _columns = { Messages.m_("Date"), Messages.m_("ID-Tag"), Messages.m_("Profile"),
                Messages.m_("Roast technician"), Messages.m_("Roasting time"), Messages.m_("Start weight"),
                Messages.m_("End weight"), Messages.m_("Weight loss"), Messages.m_("Status") };
        /**
         * Empty and immutable until the first setRoasts.
         */
        private List<Roast> _roasts = List.of();
        private Roast _current;

        void setRoasts(List<Roast> roasts, RoastingModel roastingModel) {
            // Held so getValueAt can recognize the running roast by identity.
            _current = roastingModel != null ? roastingModel.getRoast() : null;
            _roasts = new ArrayList<>();
            if (_current != null) {
                // The running roast is prepended, so it is the first row before any view sorting.
                _roasts.add(_current);
            }
            _roasts.addAll(roasts);
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            return _roasts.size();
        }

        @Override
        public int getColumnCount() {
            return _columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return _columns[column];
        }

        @Override
        public Object getValueAt(int row, int column) {
            final Roast roast = _roasts.get(row);
            switch (column) {
            case 0:
                // A new formatter for each cell, in the default locale, with short date and time.
                return roast.getStartDate() != null
                        ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(roast.getStartDate()) : null;
            case 1:
                return roast.getLot() != null ? roast.getLot().getIdTag() : null;
            case 2:
                return getProfileName(roast.getProfile());
            case 3:
                return roast.getWorker();
            case 4:
                final Long duration = getDuration(roast);
                return duration != null ? SwingUtil.formatTime(duration) : null;
            case 5:
                return formatWeight(roast.getStartWeight());
            case 6:
                return formatWeight(roast.getEndWeight());
            case 7:
                return formatLoss(roast);
            default:
                // Identity comparison: only the very Roast object of the running model shows as in
                // progress.
                if (roast == _current) {
                    return Messages.m_("In progress");
                }
                return roast.isSynced() ? Messages.m_("Synced") : Messages.m_("Not synced");
            }
        }
    }

    /** The scheduled roasts. */
    private final class ScheduledTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;

        private final String[] _columns = { Messages.m_("Due"), Messages.m_("Profile"), Messages.m_("Start weight") };
        private List<Scheduled> _scheduled = List.of();

        void setScheduled(Collection<Scheduled> scheduled) {
            // The rows are copied into a new list, and a null collection gives an empty table.
            _scheduled = scheduled != null ? new ArrayList<>(scheduled) : List.of();
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            return _scheduled.size();
        }

        @Override
        public int getColumnCount() {
            return _columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return _columns[column];
        }

        @Override
        public Object getValueAt(int row, int column) {
            final Scheduled scheduled = _scheduled.get(row);
            switch (column) {
            case 0:
                // The due column shows the date only, without the time.
                return scheduled.getDate() != null
                        ? DateFormat.getDateInstance(DateFormat.SHORT).format(scheduled.getDate()) : null;
            case 1:
                return getProfileName(scheduled.getProfileId());
            default:
                // The default case serves the last column, the start weight, shown as "-" when
                // missing.
                return formatWeight(scheduled.getStartWeight());
            }
        }
    }

    /** The labels of roasts, one per page. */
    private final class RoastPrintable implements Printable {
        private final Roast[] _roasts;
        /**
         * Set once when the printable is made, so every page carries the same creation time.
         */
        private final Date _created = new Date();

        RoastPrintable(Roast[] roasts) {
            _roasts = roasts;
        }

        @Override
        public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
            // PrinterJob may call this several times for the same page, and drawing depends only
            // on the index; any index past the last roast ends the job.
            if (pageIndex >= _roasts.length) {
                return NO_SUCH_PAGE;
            }
            final Roast roast = _roasts[pageIndex];
            final Graphics2D g2 = (Graphics2D) graphics;
            // Moves the origin into the imageable area so drawing at x = 0 stays inside the
            // printer's margins.
            g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
            g2.setColor(Color.BLACK);
            final Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
            g2.setFont(font.deriveFont(Font.BOLD, 12f));
            // The first baseline sits one ascent down so the bold 12-point title is not cut off at
            // the top.
            int y = g2.getFontMetrics().getAscent();
            final Lot lot = roast.getLot();
            g2.drawString(lot != null ? (lot.getIdTag() != null ? lot.getIdTag() + " " : "") + lot.getName()
                    : Messages.m_("Roast"), 0, y);
            g2.setFont(font);
            // Every following line advances by the height of the plain 10-point font.
            final int lineHeight = g2.getFontMetrics().getHeight();
            y += lineHeight;
            if (roast.getStartDate() != null) {
                g2.drawString(Messages.m_("Date") + ": "
                        + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(roast.getStartDate()), 0, y);
                y += lineHeight;
            }
            // The summary lines are the same ones createSummary gives other callers.
            for (String line : createSummary(roast)) {
                g2.drawString(line, 0, y);
                y += lineHeight;
            }
            g2.setFont(font.deriveFont(7f));
            // The 7-point footer sits 2 points above the bottom of the imageable area, with the
            // creation time formatted in short style.
            g2.drawString(Messages.m_("Pelviria Printout created on {0}",
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(_created)),
                    0, (int) pageFormat.getImageableHeight() - 2);
            return PAGE_EXISTS;
        }
    }
}
