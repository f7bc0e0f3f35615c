package com.pelviria.roastingintelligence.ui;

import com.pelviria.util.model.Unit;
import com.sun.javafx.print.Units;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.When;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Dialog;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.MultiResourceBundle;

/**
 * JavaFX utilities: alerts, dialog placement, icons, FXML component loading, colours, print units,
 * window limits and touch detection.
 */
public final class JavaFxUtil {

	private static final Log log = LogFactory.getLog(JavaFxUtil.class);

	/*
	 * The icons are URL strings for ImageView: an Image cannot be created before the toolkit runs,
	 * and console mode uses this class without it.
	 */
	public static final String ICON_CHECK = image("check");
	public static final String ICON_CHECK_WHITE = image("check-white");
	public static final String ICON_CLOSE = image("close");
	public static final String ICON_CLOSE_GREY = image("close-grey");
	public static final String ICON_FORCE_START = image("force-start");
	public static final String ICON_REPLAY = image("replay");
	public static final String ICON_REPLAY_GREEN = image("replay-green");
	public static final String ICON_REPLAY_LIGHTGREY = image("replay-lightgrey");
	public static final String ICON_START = image("start");
	public static final String ICON_START_WHITE = image("start-white");
	public static final String ICON_STOP = image("stop");
	public static final String ICON_SWITCH = image("switch");
	public static final String ICON_SYNC_WHITE = image("sync-white");

	/** The window icons, smallest first. */
	private static final String[] APPLICATION_ICONS = { image("icon-16"), image("icon-32"), image("icon-64"), image("icon-128") };

	private static volatile boolean touchScreenDetected = false;

	private JavaFxUtil() {
	}

	private static String image(String name) {
		return JavaFxUtil.class.getResource("/images/" + name + ".png").toExternalForm();
	}

	/**
	 * Answers the key itself for a key its bundle does not hold, so that a missing translation
	 * never stops a view from loading.
	 */
	public static class FailSafeResourceBundle extends ResourceBundle {
		private final ResourceBundle bundle;

		public FailSafeResourceBundle(ResourceBundle bundle) {
			this.bundle = bundle;
		}

		@Override
		protected Object handleGetObject(String key) {
			try {
				return bundle.getObject(key);
			} catch (MissingResourceException ex) {
				return key;
			}
		}

		/**
		 * Every key has a text (FXMLLoader asks before it looks a %key up).
		 */
		@Override
		public boolean containsKey(String key) {
			return key != null;
		}

		@Override
		public Enumeration<String> getKeys() {
			return bundle.getKeys();
		}
	}

	/**
	 * Shows an alert and waits until it is closed. Off the FX thread it is shown later on that
	 * thread; without a running toolkit (console mode) the text goes to the log instead.
	 */
	public static void showAlert(Alert.AlertType type, Stage owner, String title, String message) {
		Runnable show = () -> {
			Alert alert = new Alert(type);
			alert.setTitle(title);
			alert.setHeaderText(null);
			alert.setContentText(message);
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			center(owner, alert).showAndWait();
		};
		if (Platform.isFxApplicationThread()) {
			show.run();
		} else {
			try {
				Platform.runLater(show);
			} catch (IllegalStateException ex) {
				log.error(title + ": " + message);
			}
		}
	}

	/**
	 * Tells that a native library of a measurement source could not be loaded.
	 */
	public static void showSetupAlert(Stage owner, LinkageError error) {
		showAlert(Alert.AlertType.ERROR, owner, Messages.m_("Error setting up measurement source"),
				Messages.m_("Error loading native library!") + "\n" + error.getLocalizedMessage());
	}

	/**
	 * Tells that a measurement source could not be created or set up.
	 */
	public static void showSetupAlert(Stage owner, Class<? extends MeasurementSourceFactory> sourceFactory, Exception ex) {
		String name = sourceFactory != null ? Messages.m_(sourceFactory.getSimpleName()) : "";
		showAlert(Alert.AlertType.ERROR, owner, Messages.m_("Error setting up measurement source"),
				Messages.m_("Error setting up measurement source: {0}", name) + "\n" + ex.getLocalizedMessage());
	}

	/**
	 * Gives the dialog the owner, so that it opens centred over it. A null dialog centres the
	 * owner itself on its screen.
	 *
	 * @return the dialog
	 */
	public static <T extends Dialog<?>> T center(Stage owner, T dialog) {
		if (dialog == null) {
			Point2D position = getScreenPosition(owner, owner);
			owner.setX(position.getX());
			owner.setY(position.getY());
		} else if (owner != null && dialog.getOwner() == null && !dialog.isShowing()) {
			dialog.initOwner(owner);
		}
		return dialog;
	}

	public static void setIcons(Stage stage) {
		for (String icon : APPLICATION_ICONS) {
			stage.getIcons().add(new Image(icon));
		}
	}

	/**
	 * The top left position that centres the stage on the screen of the reference window, or on
	 * the primary screen without one.
	 */
	public static Point2D getScreenPosition(Stage stage, Window reference) {
		Rectangle2D bounds = reference != null ? getScreenBounds(reference) : Screen.getPrimary().getVisualBounds();
		double width = stage.getWidth();
		double height = stage.getHeight();
		// A stage that was never shown has no size yet: its scene's preferred size stands in.
		if (Double.isNaN(width) || Double.isNaN(height)) {
			Scene scene = stage.getScene();
			width = scene != null ? scene.getRoot().prefWidth(-1) : 0;
			height = scene != null ? scene.getRoot().prefHeight(-1) : 0;
		}
		double x = bounds.getMinX() + Math.max(0, (bounds.getWidth() - width) / 2);
		double y = bounds.getMinY() + Math.max(0, (bounds.getHeight() - height) / 2);
		return new Point2D(x, y);
	}

	/**
	 * The visual bounds of the screen that holds most of the window, the primary screen if none
	 * does.
	 */
	public static Rectangle2D getScreenBounds(Window window) {
		if (!Double.isNaN(window.getX()) && !Double.isNaN(window.getWidth())) {
			List<Screen> screens = Screen.getScreensForRectangle(window.getX(), window.getY(),
					Math.max(1, window.getWidth()), Math.max(1, window.getHeight()));
			if (!screens.isEmpty()) {
				return screens.get(0).getVisualBounds();
			}
		}
		return Screen.getPrimary().getVisualBounds();
	}

	public static void setWindowMinWidth(Window window, double width) {
		((Stage) window).setMinWidth(width);
	}

	public static void setWindowMinHeight(Window window, double height) {
		((Stage) window).setMinHeight(height);
	}

	public static void setWindowMaxHeight(Window window, double height) {
		((Stage) window).setMaxHeight(height);
	}

	/**
	 * Windows puts the confirming button last: there the buttons of every HBox at the bottom of the
	 * root are put in reverse order.
	 */
	public static void reverseButtonBars(BorderPane root) {
		if (!SystemUtils.IS_OS_WINDOWS || root.getBottom() == null) {
			return;
		}
		Node bottom = root.getBottom();
		Stream<Node> nodes = bottom instanceof Parent ? Stream.concat(Stream.of(bottom), newRecursiveChildrenStream((Parent) bottom)) : Stream.of(bottom);
		nodes.filter(n -> n instanceof HBox).forEach(n -> {
			List<Node> buttons = new ArrayList<>(((HBox) n).getChildren());
			Collections.reverse(buttons);
			((HBox) n).getChildren().setAll(buttons);
		});
	}

	/**
	 * Icon, text and action follow the condition.
	 */
	public static void bindButtonToBoolean(Button button, ObservableBooleanValue condition, String iconTrue, String textTrue,
			EventHandler<ActionEvent> onTrue, String iconFalse, String textFalse, EventHandler<ActionEvent> onFalse) {
		button.graphicProperty().bind(new When(condition).then((Node) new ImageView(iconTrue)).otherwise(new ImageView(iconFalse)));
		button.textProperty().bind(new When(condition).then(textTrue).otherwise(textFalse));
		button.onActionProperty().bind(new When(condition).then(onTrue).otherwise(onFalse));
	}

	/**
	 * The button shows, with this icon, text and action, only while the condition holds.
	 */
	public static void bindButtonToBoolean(Button button, ObservableBooleanValue condition, String icon, String text,
			EventHandler<ActionEvent> onAction) {
		button.visibleProperty().bind(condition);
		button.graphicProperty().bind(new When(condition).then((Node) new ImageView(icon)).otherwise((Node) null));
		button.textProperty().bind(new When(condition).then(text).otherwise((String) null));
		button.onActionProperty().bind(new When(condition).then(onAction).otherwise((EventHandler<ActionEvent>) null));
	}

	/**
	 * The print unit for a length unit the print window offers: inches or millimetres.
	 */
	public static Units toPrintUnit(Unit unit) {
		switch (unit) {
		case IN:
			return Units.INCH;
		case MM:
			return Units.MM;
		default:
			throw new IllegalArgumentException("No print unit for " + unit);
		}
	}

	/**
	 * One Text per line (line breaks kept), for a TextFlow.
	 */
	public static List<? extends Node> createTextNodes(String text) {
		List<Text> nodes = new ArrayList<>();
		for (String line : text.split("(?<=\n)")) {
			nodes.add(new Text(line));
		}
		return nodes;
	}

	/**
	 * All descendants of the parent, depth first.
	 */
	public static Stream<Node> newRecursiveChildrenStream(Parent parent) {
		return parent.getChildrenUnmodifiable().stream()
				.flatMap(c -> c instanceof Parent ? Stream.concat(Stream.of(c), newRecursiveChildrenStream((Parent) c)) : Stream.of(c));
	}

	/**
	 * Selects the toggle whose user data reads as the name.
	 */
	public static void selectToggle(ToggleGroup group, String userData) {
		for (Toggle toggle : group.getToggles()) {
			if (toggle.getUserData() != null && toggle.getUserData().toString().equals(userData)) {
				group.selectToggle(toggle);
				return;
			}
		}
	}

	/**
	 * Loads the component's view, {@code <SimpleName>.fxml} beside its class, with the component as
	 * root and controller; its %keys are translated.
	 */
	public static void loadComponent(Node self) {
		FXMLLoader loader = new FXMLLoader(self.getClass().getResource(self.getClass().getSimpleName() + ".fxml"),
				new FailSafeResourceBundle(new MultiResourceBundle(Messages.getBundle(), Messages.forEnum(Unit.class))));
		loader.setRoot(self);
		loader.setController(self);
		try {
			loader.load();
		} catch (IOException ex) {
			throw new UncheckedIOException("Error loading component " + self.getClass().getName(), ex);
		}
	}

	/**
	 * Keeps the style at "cssProperty: #rrggbb" of the colour.
	 */
	public static void bindStyleToColor(String cssProperty, StringProperty style, ObservableValue<Color> color) {
		style.bind(Bindings.createStringBinding(
				() -> color.getValue() != null ? cssProperty + ": #" + colorToHexString(color.getValue()) + ";" : "", color));
	}

	public static Color convertAwtColor(java.awt.Color color) {
		return Color.rgb(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() / 255.0);
	}

	/**
	 * Hex digits without "#": rrggbb, and aa after them for a colour that is not opaque.
	 */
	public static String colorToHexString(Color color) {
		String hex = String.format("%02x%02x%02x", Math.round(color.getRed() * 255), Math.round(color.getGreen() * 255),
				Math.round(color.getBlue() * 255));
		if (color.getOpacity() < 1) {
			hex += String.format("%02x", Math.round(color.getOpacity() * 255));
		}
		return hex;
	}

	public static void setTouchScreenDetected(boolean detected) {
		touchScreenDetected = detected;
	}

	public static boolean isTouchScreenDetected() {
		return touchScreenDetected;
	}
}
