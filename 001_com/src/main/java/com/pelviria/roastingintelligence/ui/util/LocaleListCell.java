package com.pelviria.roastingintelligence.ui.util;

import java.util.Locale;

import javafx.scene.control.ListCell;

import org.pelviria.roastingintelligence.util.Messages;

/**
 * Renders a locale in its own language. {@link #SYSTEM_DEFAULT} is rendered as "System default".
 */
public class LocaleListCell extends ListCell<Locale> {

	/** Stands for "no locale chosen"; compared by identity. */
	public static final Locale SYSTEM_DEFAULT = new Locale("");

	@Override
	protected void updateItem(Locale item, boolean empty) {
		super.updateItem(item, empty);
		if (empty || item == null) {
			setText(null);
		} else if (item == SYSTEM_DEFAULT) {
			setText(Messages.m_("System default"));
		} else {
			setText(item.getDisplayName(item));
		}
	}
}
