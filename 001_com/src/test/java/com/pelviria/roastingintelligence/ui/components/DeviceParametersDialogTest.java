/*
 * Opens a channel's device parameter dialog through the panel and fills it in the order the code
 * needs. The source must be chosen before the dialog is shown. The host must be typed before
 * Update is pressed, because refresh reads it. A device can be chosen only after Update has filled
 * the list. The dialog is taken from the open windows rather than from the call that shows it.
 */
package com.pelviria.roastingintelligence.ui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviria.roastingintelligence.ui.FxThread;
import com.pelviria.util.model.Unit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.RefreshableSourceParameter;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * The device parameter dialog of a channel; "Update" queries the options with the values
 * typed so far, OK writes the values back into the parameters.
 */
class DeviceParametersDialogTest {

	/** A network interface whose device list depends on the host typed. */
	static class ScanningFactory implements MeasurementSourceFactory {
		@Override public void setup(Set<SourceParameter> parameters) { }
		@Override public Collection<String> getSetupWarnings() { return List.of(); }
		@Override public Set<SourceParameter> getParameters() { return Set.of(); }
		/**
		 * getParameters is empty, so the host, port and device fields must come from the map given
		 * to init.
		 */
		@Override public int getChannelCount() { return 2; }
		@Override public String[] getTypes() { return new String[] { "K" }; }
		@Override public Unit getUnit(String measurement) { return Unit.CELSIUS; }
		@Override public String getAlias(String measurement) { return measurement; }
		@Override public MeasurementSource createSource() { return null; }
	}

	@SuppressWarnings("unchecked")
	@Test
	void updateQueriesWithTypedValuesAndOkStoresThem() throws Exception {
		FxThread.start();
		// host has no default, while port defaults to "502" and is declared as Integer, yet its
		// value is read back as the string "5020".
		SourceParameter host = new SourceParameter("host", String.class, null, "Host", null);
		SourceParameter port = new SourceParameter("port", Integer.class, "502", "Port", null);
		// The device list starts empty and is filled by refresh from the parameter values it is
		// handed.
		RefreshableSourceParameter device = new RefreshableSourceParameter("device", null, "Device", new String[0]) {
			@Override
			public String[] refresh(Collection<SourceParameter> parameters) {
				// get() throws if no host parameter is passed, so refresh needs the whole
				// parameter set.
				String at = parameters.stream().filter(p -> p.getName().equals("host")).findFirst().get().getValue();
				return new String[] { "A@" + at, "B@" + at };
			}
		};
		// A LinkedHashSet keeps host, port and device in this order, which the test relies on when
		// it treats the first two text fields as host and port.
		Set<SourceParameter> parameters = new LinkedHashSet<>(List.of(host, port, device));
		ScanningFactory factory = new ScanningFactory();
		DialogPane dialog = FxThread.call(() -> {
			ChannelConfigurationPanel panel = new ChannelConfigurationPanel(c -> { });
			panel.init(new Channel("beanTemperature"), List.of(factory), Map.of(ScanningFactory.class, parameters));
			((ComboBox<MeasurementSourceFactory>) panel.lookup("#sourceComboBox")).getSelectionModel().select(factory);
			panel.showSourceConfigurationDialogue(null);
			// The window list is copied before iterating, so windows that open or close meanwhile
			// do not disturb the loop.
			for (Window window : new ArrayList<>(Window.getWindows())) {
				if (window.getScene().getRoot() instanceof DialogPane) {
					return (DialogPane) window.getScene().getRoot();
				}
			}
			return null;
		});
		FxThread.call(() -> {
			List<Node> fields = new ArrayList<>(dialog.lookupAll(".text-field"));
			((TextField) fields.get(0)).setText("10.0.0.7");
			((TextField) fields.get(1)).setText("5020");
			for (Node button : dialog.lookupAll(".button")) {
				// The Update button is matched by its translated text, so the test works in any
				// locale.
				if (Messages.m_("Update").equals(((Button) button).getText())) {
					((Button) button).fire();
				}
			}
			ComboBox<String> devices = (ComboBox<String>) dialog.lookup(".combo-box");
			// The options already reflect the typed host before OK, so Update must pass the field
			// contents to refresh.
			assertEquals(List.of("A@10.0.0.7", "B@10.0.0.7"), devices.getItems());
			devices.getSelectionModel().select(1);
			((Button) dialog.lookupButton(ButtonType.OK)).fire();
			return null;
		});
		assertEquals("10.0.0.7", host.getValue());
		assertEquals("5020", port.getValue());
		// The device value is the second option, chosen by index 1.
		assertEquals("B@10.0.0.7", device.getValue());
	}
}
