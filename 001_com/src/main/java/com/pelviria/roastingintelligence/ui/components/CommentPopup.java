package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.util.model.Unit;

import java.util.SortedMap;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.MeasurementModel;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * The popup content to mark an event or enter a comment at a time (and, when commenting by
 * temperature, at a temperature) of a roast or of the between-batch protocol. Picking an event
 * button selects the event (and pre-fills its value where the preferences ask for it); Save adds
 * the comment at the chosen time, or updates the comment already there. Saving an existing
 * comment without event and text removes it.
 */
public class CommentPopup extends VBox {

	/**
	 * Supplies values from the recorded curves.
	 */
	public interface ValueProvider {

		/**
		 * @return the text an event is pre-filled with at a time (ms), or null
		 */
		String getValue(String event, long time);

		/**
		 * @return the time (ms) at which the temperature is reached, nearest to the given time, or
		 *         null
		 */
		Long getTimeForTemp(long time, double temp);
	}

	/**
	 * Pre-fills an event such as "gas" with the value its control curve ("gasControl") had at the
	 * time, and finds times for temperatures on the roast's bean temperature.
	 */
	public static class RoastingModelValueProvider implements ValueProvider {

		private final RoastingModel roastingModel;

		public RoastingModelValueProvider(RoastingModel roastingModel) {
			this.roastingModel = roastingModel;
		}

		@Override
		public String getValue(String event, long time) {
			CurveModel curve = roastingModel.getCurves().get(event + "Control");
			if (curve == null) {
				return null;
			}
			SortedMap<Long, Double> values = curve.getValues().headMap(time + 1);
			if (values.isEmpty()) {
				return null;
			}
			return RoastLabel.formatMeasure(new Measure(Math.round(values.get(values.lastKey())), curve.getUnit()));
		}

		@Override
		public Long getTimeForTemp(long time, double temp) {
			return roastingModel.getTimeForTemp(time, temp);
		}
	}

	private final AppModel appModel;

	private final MeasurementModel model;

	private final TimeEditor timeInput = new TimeEditor();

	private final MeasureEditor tempInput = new MeasureEditor();

	private final FlowPane eventButtons = new FlowPane(4, 4);

	private final ToggleGroup eventGroup = new ToggleGroup();

	private final TextField textInput = new TextField();

	private final Button saveButton = new Button(Messages.m_("Save"));

	private ValueProvider commentValueProvider;

	public CommentPopup(AppModel appModel, MeasurementModel model) {
		this.appModel = appModel;
		this.model = model;
		getStyleClass().add("comment-popup");
		setSpacing(6);
		setPadding(new Insets(10));

		tempInput.setVisible(false);
		tempInput.managedProperty().bind(tempInput.visibleProperty());
		HBox timeRow = new HBox(8, new Label(Messages.m_("Time")), timeInput, tempInput);
		timeRow.setAlignment(Pos.CENTER_LEFT);

		eventButtons.getStyleClass().add("comment-popup__events");
		eventButtons.managedProperty().bind(eventButtons.visibleProperty());
		eventGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				prefill((String) newValue.getUserData());
			}
		});

		textInput.setPromptText(Messages.m_("Comment"));
		textInput.setPrefColumnCount(24);
		textInput.setOnAction(e -> save());
		saveButton.getStyleClass().add("button--primary");
		saveButton.setDefaultButton(true);
		saveButton.setOnAction(e -> save());
		HBox buttons = new HBox(saveButton);
		buttons.setAlignment(Pos.CENTER_RIGHT);

		getChildren().addAll(timeRow, eventButtons, textInput, buttons);

		// A new time shows the comment already there, if any.
		timeInput.valueProperty().addListener((observable, oldValue, newValue) -> showCommentAt(newValue.longValue()));
	}

	/**
	 * Shows the temperature input in the given unit.
	 */
	public void initTempInput(Unit unit) {
		tempInput.unitProperty().set(unit);
		tempInput.setVisible(true);
	}

	public void setCommentValueProvider(ValueProvider commentValueProvider) {
		this.commentValueProvider = commentValueProvider;
	}

	public TimeEditor getTimeInput() {
		return timeInput;
	}

	public MeasureEditor getTempInput() {
		return tempInput;
	}

	/**
	 * One toggle button per event id, in the given order; none hides the row.
	 */
	public void updateEventButtons(String[] events) {
		eventGroup.getToggles().clear();
		eventButtons.getChildren().clear();
		for (String event : events) {
			ToggleButton button = new ToggleButton(CommentLabel.idText(event));
			button.setUserData(event);
			button.setToggleGroup(eventGroup);
			eventButtons.getChildren().add(button);
		}
		eventButtons.setVisible(events.length > 0);
		showCommentAt(timeInput.getValue());
	}

	private void showCommentAt(long time) {
		RoastingComment comment = model.getComment(time);
		selectEvent(comment != null ? comment.getEvent() : null);
		textInput.setText(comment != null ? comment.getText() : null);
	}

	private void selectEvent(String event) {
		eventGroup.selectToggle(null);
		eventGroup.getToggles().stream()
			.filter(t -> t.getUserData().equals(event))
			.findFirst()
			.ifPresent(t -> t.setSelected(true));
	}

	private void prefill(String event) {
		if (commentValueProvider != null && appModel.getPreferences().getPreFills().contains(event)) {
			String value = commentValueProvider.getValue(event, timeInput.getValue());
			if (value != null) {
				textInput.setText(value);
			}
		}
	}

	/**
	 * Adds the comment at the chosen time or updates the comment there. A temperature the user
	 * changed moves the time to where the roast reaches it.
	 */
	void save() {
		long time = timeInput.getValue();
		Number temp = tempInput.getValue();
		Measure tempAtTime = model.getTempAtTime(time);
		if (tempInput.isVisible() && temp != null && tempAtTime != null && Math.abs(temp.doubleValue() - tempAtTime.getAmount()) >= 0.05
				&& commentValueProvider != null) {
			Long timeForTemp = commentValueProvider.getTimeForTemp(time, temp.doubleValue());
			if (timeForTemp != null) {
				time = timeForTemp;
			}
		}
		String event = eventGroup.getSelectedToggle() != null ? (String) eventGroup.getSelectedToggle().getUserData() : null;
		String text = textInput.getText() != null && !textInput.getText().trim().isEmpty() ? textInput.getText().trim() : null;

		RoastingComment comment = model.getComment(time);
		if (comment == null) {
			if (event != null || text != null) {
				model.addComment(new RoastingComment(time, event, text));
			}
		} else if (event == null && text == null) {
			model.removeComment(comment);
		} else {
			comment.setEvent(event);
			comment.setText(text);
			model.updateComment(comment);
		}
		Window window = getScene() != null ? getScene().getWindow() : null;
		if (window != null) {
			window.hide();
		}
	}
}
