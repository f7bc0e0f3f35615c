package com.pelviria.roastingintelligence.ui.util;

import javafx.scene.control.ListCell;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.model.Machine;

/**
 * Renders a machine by its name, followed by its serial number when it has one, so that two
 * machines of the same model can be told apart.
 */
public class MachineListCell extends ListCell<Machine> {

	@Override
	protected void updateItem(Machine item, boolean empty) {
		super.updateItem(item, empty);
		if (empty || item == null) {
			setText(null);
		} else if (StringUtils.isNotBlank(item.getSerialNumber())) {
			setText(item.getName() + " (" + item.getSerialNumber() + ")");
		} else {
			setText(item.getName());
		}
	}
}
