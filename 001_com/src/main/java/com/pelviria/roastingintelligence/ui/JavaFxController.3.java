package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.QrCodeRenderer;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.util.model.Unit;
import com.sun.javafx.print.PrintHelper;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.PageRange;
import javafx.print.Paper;
import javafx.print.PrintResolution;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.stage.Modality;
import javafx.stage.Stage;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.SwingController;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Messages;

public class JavaFxController implements ApplicationController,
		MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener,
		SettingsListener, Observer {

	public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";

	private final Log log = LogFactory.getLog(JavaFxController.class);

	private final RoastingIntelligenceApp application;
	private final SwingController swingController;
	private final PreferencesStore preferences;
	private final AppModel appModel;
	private final RoastingManager roastingManager;
	private final SyncService syncService;

	private MainPanelController mainPanelController;
	private FinishPanel finishPanel;

	private Stage preferencesWindow;
	private Stage printWindow;

	private ButtonBarWindow roastInfoWindow;
	private BorderPane mainPanel;
	private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();

	private PreferencesWindowController preferencesController;
	private PrintWindowController printWindowController;

	private void showRoastInfo(Roast roast) {
		roastInfoPanel.init(appModel, roast);
		roastInfoWindow.setTitle(roast.getLot().getIdTag());
		roastInfoWindow.toFront();
		if (! roastInfoWindow.isShowing()) {
			Runnable r = () -> {
				roastInfoWindow.setMinWidth(600);
				roastInfoWindow.setMinHeight(300);
				roastInfoWindow.setMaxWidth(800);
				roastInfoWindow.setMaxHeight(600);
			};
			if (! SystemUtils.IS_OS_WINDOWS) {
				r.run();
			}
			roastInfoWindow.show();
			if (SystemUtils.IS_OS_WINDOWS) {
				Platform.runLater(r);
			}
		}
	}

	private void printRoastLegacy(Roast roast) {
		EventQueue.invokeLater(() -> {
			swingController.printRoastCustom(roast);
		});
	}

	private void printRoastsLegacy(Roast... roasts) {
		EventQueue.invokeLater(() -> {
			swingController.printRoastsBulk(roasts);
		});
	}

	/**
	 * Preview of one label. Width and height are swapped unless the orientation is portrait, so
	 * the label is laid out in the direction it will be printed.
	 */
	private void previewRoast(Map<String, RoastLabel.RoastLabelData> data, Integer baseFontSize) {
		boolean portraitMode = PageOrientation.PORTRAIT.equals(printWindowController.getOrientation());
		double pageWidth = portraitMode ? printWindowController.getWidth() : printWindowController.getHeight();
		double pageHeight = portraitMode ? printWindowController.getHeight() : printWindowController.getWidth();

		// The QR parameter grows by 0.01 per point above 6. For example, font size 6 gives 0.2 and
		// font size 10 gives 0.24.
		RoastLabel roastLabel = new RoastLabel(data, new QrCodeRenderer(100, 100, 0.2 + (baseFontSize - 6) * 0.01));
		roastLabel.setPrefWidth(pageWidth);
		roastLabel.setPrefHeight(pageHeight);

		Runnable r = () -> {
			roastLabel.setMinWidth(pageWidth);
			roastLabel.setMinHeight(pageHeight);
			roastLabel.setMaxWidth(pageWidth);
			roastLabel.setMaxHeight(pageHeight);
		};
		// As in showRoastInfo, on Windows the fixed size is applied after the window is shown, on
		// a later FX pulse. On other systems it is applied before showing.
		if (! SystemUtils.IS_OS_WINDOWS) {
			r.run();
		}

		// Narrow labels are enlarged for legibility. For example, a 150-wide label is scaled 3x
		// into a 450-wide window. Labels 300 wide or more stay at 1x.
		double scaleFactor = 1;
		if (pageWidth < 100) {
			scaleFactor = 4;
		} else if (pageWidth < 200) {
			scaleFactor = 3;
		} else if (pageWidth < 300) {
			scaleFactor = 2;
		}

		roastLabel.getTransforms().add(Scale.scale(scaleFactor, scaleFactor));
		if (PageOrientation.REVERSE_LANDSCAPE.equals(printWindowController.getOrientation())) {
			// Reverse landscape is previewed by turning the label 180 degrees about its centre.
			roastLabel.getTransforms().add(Rotate.rotate(180, pageWidth / 2, pageHeight / 2));
		}

		Stage window = new Stage();
		window.initOwner(application.getStage());
		window.initModality(Modality.APPLICATION_MODAL);
		window.setTitle(Messages.m_("Print preview"));

		window.setMinWidth(pageWidth * scaleFactor);
		window.setWidth(pageWidth * scaleFactor);

		window.setMinHeight(pageHeight * scaleFactor);
		window.setHeight(pageHeight * scaleFactor);

		window.setScene(new Scene(new AnchorPane(roastLabel)));
		window.getScene().getStylesheets().add(STYLE_SHEET);
		// The font is scaled by 0.29 for the preview. For example, base size 10 gives 2.9pt.
		window.getScene().getRoot().setStyle(String.format("-fx-font-size: %spt", baseFontSize * 0.29));
		window.show();

		if (SystemUtils.IS_OS_WINDOWS) {
			Platform.runLater(r);
		}
	}

	/**
	 * Pages are sent on the roasting executor rather than the FX thread. endJob is called once,
	 * after every region has been tried. Only pages the job accepted are logged.
	 */
	private void printRegions(final PrinterJob printerJob, Region... regions) {
		roastingManager.getExecutor().submit(() -> {
			for (Region region : regions) {
				if (printerJob.printPage(region)) {
					PrintResolution resolution = printerJob.getJobSettings().getPrintResolution();
					PageLayout pageLayout = printerJob.getJobSettings().getPageLayout();
					log.info(String.format("Printing %s %s x %s to %s %s x %s w/ print res %s x %s",
							region.getClass().getSimpleName(),
							region.getWidth(), region.getHeight(),
							pageLayout.getPaper(),
							pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight(),
							resolution.getFeedResolution(), resolution.getCrossFeedResolution()));
				}
			}
			if (printerJob.endJob()) {
				log.info("Printing done");
			}
		});
	}

	/**
	 * Needs at least one roast, because roasts[0] names the job. For example, three roasts give
	 * "Roast <tag> + 2".
	 */
	private void printRoasts(AppModel model, Roast... roasts) {
		Platform.runLater(() -> {
			PrinterJob printerJob = PrinterJob.createPrinterJob();
			String jobName = Messages.m_("Roast") + " " + roasts[0].getLot().getIdTag();
			if (roasts.length > 1) {
				jobName += " + " + (roasts.length - 1);
			}
			printerJob.getJobSettings().setJobName(jobName);

			// Page numbers are 1-based, one page per roast. The loop below maps page p to roasts[p
			// - 1].
			printerJob.getJobSettings().setPageRanges(new PageRange[] { new PageRange(1, roasts.length) });

			final Paper paper = PrintHelper.createPaper("CustomLabel",
					printWindowController.getWidth(), printWindowController.getHeight(),
					JavaFxUtil.toPrintUnit(printWindowController.getUnit()));
			// A custom paper in the chosen unit with all margins 0, so the printable area is the
			// whole label.
			PageLayout pageLayout = printerJob.getPrinter().createPageLayout(paper,
					printWindowController.getOrientation(), 0, 0, 0, 0);
			printerJob.getJobSettings().setPageLayout(pageLayout);

			if (printerJob.showPrintDialog(application.getStage())) {
				final List<RoastLabel> labels = new ArrayList<>();
				// Re-read after the dialog, because the user may have changed paper, orientation
				// or page ranges there.
				pageLayout = printerJob.getJobSettings().getPageLayout();
				for (final PageRange range : printerJob.getJobSettings().getPageRanges()) {
					for (int i = range.getStartPage() - 1; i < range.getEndPage(); i++) {
						Roast roast = roasts[i];

						RoastLabel roastLabel = new RoastLabel(RoastLabel.toData(model, roast),
								new QrCodeRenderer(model.getPreferences().getPrintFontSize() * 30,
										model.getPreferences().getPrintFontSize() * 30, 0.25));
						roastLabel.setPrefWidth(pageLayout.getPrintableWidth());
						roastLabel.setPrefHeight(pageLayout.getPrintableHeight());

						Scene scene = new Scene(new AnchorPane(roastLabel), pageLayout.getPrintableWidth(),
								pageLayout.getPrintableHeight());
						scene.getStylesheets().add(STYLE_SHEET);
						scene.getRoot().setStyle(String.format("-fx-font-size: %spt",
								model.getPreferences().getPrintFontSize()));

						Stage stage = new Stage();
						stage.setScene(scene);

						// Showing and hiding the stage lays out and styles the label at the
						// printable size before it is printed.
						stage.show();
						stage.hide();

						labels.add(roastLabel);
					}
				}

				printRegions(printerJob, labels.toArray(new Region[labels.size()]));
			}
		});
	}

	private void printRoastsCustom(Roast... roasts) {
		printRoastsCustom(appModel, roasts);
	}

	/**
	 * Must run on the FX thread. It blocks in showAndWait until the print window closes.
	 */
	private void printRoastsCustom(AppModel model, Roast... roasts) {
		assert Platform.isFxApplicationThread();

		final double width = 500;

		printWindow.sizeToScene();
		printWindow.setMinWidth(width);
		printWindow.setWidth(width);

		// On Windows the sizing is repeated after the window has been realised. A negative Y is
		// clamped to 0 so the window's top edge is not above the screen.
		if (SystemUtils.IS_OS_WINDOWS) {
			Platform.runLater(() -> {
				printWindow.sizeToScene();
				printWindow.setMinWidth(width);
				printWindow.setWidth(width);
				if (printWindow.getY() < 0) {
					printWindow.setY(0);
				}
			});
		}

		printWindowController.init(Printer.getAllPrinters());

		PrinterJob defaultPrinterJob = null;
		// Reads the stored orientation name. An unknown name makes valueOf throw.
		String orientation = preferences.getPreferences().get("PrinterJob.orientation", PageOrientation.PORTRAIT.name());
		printWindowController.setOrientation(PageOrientation.valueOf(orientation));
		String printerName = preferences.getPreferences().get("PrinterJob.printer", null);
		// Printer lookup order: the stored printer name, then the system default, then a job on
		// the default printer, then the first installed printer. If all of these fail, an error is
		// shown and the window is not opened.
		Printer defaultPrinter = Printer.getAllPrinters().stream()
				.filter(p -> p.getName().equals(printerName))
				.findFirst()
				.orElse(null);
		if (defaultPrinter == null) {
			defaultPrinter = Printer.getDefaultPrinter();
		}
		if (defaultPrinter != null) {
			defaultPrinterJob = PrinterJob.createPrinterJob(defaultPrinter);
			printWindowController.setSelectedPrinter(defaultPrinter);
		}

		if (defaultPrinterJob == null) {
			defaultPrinterJob = PrinterJob.createPrinterJob();
			if (defaultPrinterJob == null) {
				defaultPrinterJob = Printer.getAllPrinters().stream()
						.findFirst()
						.map(PrinterJob::createPrinterJob)
						.orElse(null);
				if (defaultPrinterJob == null) {
					JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
							Messages.m_("Error"),
							Messages.m_("No printer found!")
					);
					return;
				}
			}
		}

		// -1 means no stored size. The stored size is used only when both dimensions are positive.
		double labelWidth = preferences.getPreferences().getDouble("PrintDialog.pageFormat.width", -1);
		double labelHeight = preferences.getPreferences().getDouble("PrintDialog.pageFormat.height", -1);
		if (labelWidth > 0 && labelHeight > 0) {
			printWindowController.setWidth(labelWidth);
			printWindowController.setHeight(labelHeight);
		} else { // use defaults
			if (defaultPrinter != null) {
				final Paper paper = defaultPrinter.getDefaultPageLayout().getPaper();
				// Paper sizes are in points, 72 per inch. For example, 595 x 842 pt converts to
				// about 209.9 x 297.0 mm, which rounds to 210 x 297.
				Measure w = new Measure(paper.getWidth() / 72d, Unit.IN);
				Measure h = new Measure(paper.getHeight() / 72d, Unit.IN);
				printWindowController.setWidth(MathUtil.roundHalfToEven(w.toUnit(printWindowController.getUnit()).getAmount(), 0));
				printWindowController.setHeight(MathUtil.roundHalfToEven(h.toUnit(printWindowController.getUnit()).getAmount(), 0));
			}
		}

		printWindowController.setOnSwitchToSystemDialogue((e) -> _lambda$printRoastsCustom$44(model, roasts, e));

		printWindowController.setOnPreview((e) -> _lambda$printRoastsCustom$45(model, roasts, e));

		printWindowController.setOnPrint((e) -> _lambda$printRoastsCustom$46(roasts, model, e));

		// Handlers are set before the modal window opens, so each button acts on this call's model
		// and roasts.
		printWindow.showAndWait();
	}

	private ContextMenu createBulkPrintContextMenu() {
		MenuItem printBulk = new MenuItem(Messages.m_("Print selected"));
		printBulk.setOnAction((e) -> _lambda$createBulkPrintContextMenu$49(e));

		MenuItem printBulkBeta = new MenuItem(Messages.m_("Print selected (legacy)"));
		printBulkBeta.setOnAction((e) -> _lambda$createBulkPrintContextMenu$52(e));

		return new ContextMenu(printBulk, printBulkBeta);
	}

	private void initComponents() {
		finishPanel = new FinishPanel();
		// Both times are set before the listeners are added below, so these initial zeros do not
		// fire them.
		finishPanel.setStartTime(0L);
		finishPanel.setEndTime(0L);

		finishPanel.startTimeProperty().addListener((observable, oldValue, newValue) ->
				_lambda$initComponents$53(observable, oldValue, newValue));
		finishPanel.endTimeProperty().addListener((observable, oldValue, newValue) ->
				_lambda$initComponents$54(observable, oldValue, newValue));

		FXMLLoader fxmlLoader = loadPage("layout/PreferencesWindow.fxml");
		preferencesController = (PreferencesWindowController) fxmlLoader.getController();
		preferencesController.setConnection(syncService.getConnection());
		// The preferences window can open the custom print dialog with its own model and roasts.
		preferencesController.setPrintFunction((m, r) -> printRoastsCustom(m, r));

		preferencesWindow = new Stage();
		preferencesWindow.initOwner(application.getStage());
		preferencesWindow.initModality(Modality.APPLICATION_MODAL);
		preferencesWindow.setTitle(Messages.m_("Preferences"));

		preferencesWindow.setMinWidth(700);
		preferencesWindow.setMinHeight(500);

		preferencesWindow.setScene(new Scene((Parent) fxmlLoader.getRoot()));
		preferencesWindow.getScene().getStylesheets().add(STYLE_SHEET);

		roastInfoWindow = new ButtonBarWindow().withButton(Messages.m_("Close"),
				(e) -> _lambda$initComponents$56(e));
		roastInfoWindow.initModality(Modality.NONE);
		roastInfoWindow.setAlwaysOnTop(false);
		roastInfoWindow.getRoot().setCenter(roastInfoPanel);

		// The button bar order is reversed, as it is done elsewhere in this class through
		// JavaFxUtil.
		JavaFxUtil.reverseButtonBars(roastInfoWindow.getRoot());

		fxmlLoader = loadPage("layout/PrintWindow.fxml");
		printWindowController = (PrintWindowController) fxmlLoader.getController();

		printWindow = new Stage();
		printWindow.initOwner(application.getStage());
		printWindow.initModality(Modality.APPLICATION_MODAL);
		printWindow.setTitle(Messages.m_("Print"));

		printWindow.setMinWidth(500);
		printWindow.setMinHeight(200);

		printWindow.setScene(new Scene((Parent) fxmlLoader.getRoot()));
		printWindow.getScene().getStylesheets().add(STYLE_SHEET);

		FXMLLoader mainPanelLoader = loadPage("layout/MainPanel.fxml");
		mainPanelController = (MainPanelController) mainPanelLoader.getController();
		// The main panel reports messages back to this controller.
		mainPanelController.setMessageListener(this);

		mainPanel = (BorderPane) mainPanelLoader.getRoot();
		mainPanel.setTop(createMenuBar());
	}
}
