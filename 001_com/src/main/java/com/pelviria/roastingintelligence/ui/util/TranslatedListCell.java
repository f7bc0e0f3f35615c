package com.pelviria.roastingintelligence.ui.util;

import java.util.Collections;
import java.util.Map;

import javafx.scene.control.ListCell;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Renders items translated through Messages: enum constants by their text, source factories by
 * their class's simple name, anything else by its string. A null item shows the null text.
 */
public class TranslatedListCell<T> extends ListCell<T> {

	private final String nullText;

	private Map<T, String> inlineStyles = Collections.emptyMap();

	public TranslatedListCell() {
		this(null);
	}

	public TranslatedListCell(String nullText) {
		this.nullText = nullText;
	}

	/**
	 * Gives the listed items an inline style. Generic in S because callers chain it on
	 * {@code new TranslatedListCell<>(..)}, where T is inferred as Object; S then names the
	 * cell's real item type.
	 */
	@SuppressWarnings("unchecked")
	public <S extends T> ListCell<S> withStyles(Map<S, String> inlineStyles) {
		this.inlineStyles = (Map<T, String>) (Map<?, String>) inlineStyles;
		return (ListCell<S>) (ListCell<?>) this;
	}

	@Override
	protected void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		if (empty) {
			setText(null);
			setStyle(null);
			return;
		}
		if (item == null) {
			setText(nullText);
		} else if (item instanceof Enum) {
			setText(Messages.m_((Enum<?>) item));
		} else if (item instanceof MeasurementSourceFactory) {
			setText(Messages.m_(item.getClass().getSimpleName()));
		} else {
			setText(Messages.m_(item.toString()));
		}
		setStyle(item != null ? inlineStyles.get(item) : null);
	}
}
