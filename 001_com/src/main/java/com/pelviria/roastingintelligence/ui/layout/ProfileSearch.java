/*
 * Keeps the full profile list behind a FilteredList that the ListView shows, so typing in the
 * search field changes only which profiles are visible, never the list itself. reset replaces the
 * profiles and clears the search, and callers follow the selection through selectedItemProperty.
 */
package com.pelviria.roastingintelligence.ui.layout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * A search field over the list of profiles: typing narrows the list to the profiles whose name
 * contains the text, ignoring case.
 */
public class ProfileSearch extends VBox {

	private final TextField searchField = new TextField();
	/**
	 * Only reset writes this list; the ListView sees it through filteredProfiles.
	 */
	private final ObservableList<Profile> profiles = FXCollections.observableArrayList();
	private final FilteredList<Profile> filteredProfiles = new FilteredList<>(profiles);
	private final ListView<Profile> profileSelect = new ListView<>(filteredProfiles);

	public ProfileSearch() {
		getStyleClass().add("profile-search");
		searchField.getStyleClass().add("profile-search__field");
		searchField.setPromptText(Messages.m_("Profiles"));
		searchField.textProperty().addListener((observable, oldValue, newValue) -> {
			// Whitespace around the search is dropped, so a text of only spaces shows every
			// profile.
			String text = newValue.trim().toLowerCase(Locale.ROOT);
			// A null predicate shows everything; while filtering, a profile with no name never
			// matches.
			filteredProfiles.setPredicate(text.isEmpty() ? null
					: p -> p.getName() != null && p.getName().toLowerCase(Locale.ROOT).contains(text));
		});
		VBox.setVgrow(profileSelect, Priority.ALWAYS);
		getChildren().addAll(searchField, profileSelect);
	}

	public ReadOnlyObjectProperty<Profile> selectedItemProperty() {
		return profileSelect.getSelectionModel().selectedItemProperty();
	}

	public ListView<Profile> getProfileSelect() {
		return profileSelect;
	}

	public TextField getSearchField() {
		return searchField;
	}

	/**
	 * Clears the search and shows the given profiles sorted by name.
	 */
	public void reset(Collection<Profile> newProfiles) {
		// Clearing first fires the listener with an empty text, so the new profiles appear
		// unfiltered.
		searchField.clear();
		List<Profile> sorted = new ArrayList<>(newProfiles);
		// Names sort ignoring case with nameless profiles last, e.g. "arabica", "Brazil", then a
		// profile with a null name.
		sorted.sort(Comparator.comparing(Profile::getName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
		profiles.setAll(sorted);
	}
}
