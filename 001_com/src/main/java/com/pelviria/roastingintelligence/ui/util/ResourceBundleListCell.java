package com.pelviria.roastingintelligence.ui.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javafx.scene.control.ListCell;

/**
 * Renders each item as the bundle's text for it; an item the bundle does not hold shows as it is.
 */
public class ResourceBundleListCell<T> extends ListCell<T> {

	private final ResourceBundle bundle;

	public ResourceBundleListCell(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	@Override
	protected void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		if (empty || item == null) {
			setText(null);
			return;
		}
		String key = item.toString();
		try {
			setText(bundle.getString(key));
		} catch (MissingResourceException ex) {
			setText(key);
		}
	}
}
