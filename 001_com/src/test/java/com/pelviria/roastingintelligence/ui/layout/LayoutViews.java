package com.pelviria.roastingintelligence.ui.layout;

import javafx.fxml.FXMLLoader;

import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.MultiResourceBundle;

import com.pelviria.roastingintelligence.ui.FxThread;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.util.model.Unit;

/**
 * Loads a view of this package on the FX thread the way the program does: with the fail-safe
 * bundle over the messages and the unit names.
 */
final class LayoutViews {

	private LayoutViews() {
	}

	static FXMLLoader load(String view) throws Exception {
		FxThread.start();
		return FxThread.call(() -> {
			FXMLLoader loader = new FXMLLoader(MainPanelController.class.getResource(view),
					new JavaFxUtil.FailSafeResourceBundle(new MultiResourceBundle(Messages.getBundle(), Messages.forEnum(Unit.class))));
			loader.load();
			return loader;
		});
	}
}
