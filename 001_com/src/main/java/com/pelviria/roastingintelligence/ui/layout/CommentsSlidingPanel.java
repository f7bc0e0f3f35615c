package com.pelviria.roastingintelligence.ui.layout;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.SwingUtil;

/**
 * The sliding panel that lists the comments of the running roast in time order and follows
 * their changes.
 */
public class CommentsSlidingPanel extends VBox {

	private final ListView<RoastingComment> listView = new ListView<>();
	private RoastingModel roastingModel;

	public CommentsSlidingPanel() {
		getStyleClass().add("comments-sliding-panel");
		Label heading = new Label(Messages.m_("Comments"));
		heading.getStyleClass().add("heading");
		listView.setCellFactory(list -> new ListCell<RoastingComment>() {
			@Override
			protected void updateItem(RoastingComment item, boolean empty) {
				super.updateItem(item, empty);
				setText(empty || item == null ? null : toText(item));
			}
		});
		VBox.setVgrow(listView, Priority.ALWAYS);
		getChildren().addAll(heading, listView);
	}

	public ListView<RoastingComment> getListView() {
		return listView;
	}

	/**
	 * Shows the comments of the given roast and follows its comment changes. Changes of a roast
	 * shown before are ignored from now on.
	 */
	public void init(RoastingModel model) {
		this.roastingModel = model;
		refresh(model);
		model.addCommentListener(new CommentListener() {
			@Override
			public void commentAdded(RoastingComment comment) {
				refresh(model);
			}

			@Override
			public void commentUpdated(RoastingComment comment) {
				refresh(model);
			}

			@Override
			public void commentRemoved(RoastingComment comment) {
				refresh(model);
			}
		});
	}

	private void refresh(RoastingModel model) {
		runOnFxThread(() -> {
			if (model == roastingModel) {
				listView.getItems().setAll(model.getComments());
				listView.getItems().sort(new RoastingComment.TimeComparator());
			}
		});
	}

	/**
	 * The time as minutes and seconds, then the translated event and the text, e.g.
	 * "08:15 First crack: loud".
	 */
	static String toText(RoastingComment comment) {
		StringBuilder text = new StringBuilder(TimerLabel.format(comment.getTime()));
		if (comment.getEvent() != null) {
			text.append(' ').append(SwingUtil.getEventLabel(comment.getEvent()));
		}
		if (comment.getText() != null && !comment.getText().isEmpty()) {
			text.append(comment.getEvent() != null ? ": " : " ").append(comment.getText());
		}
		return text.toString();
	}

	static void runOnFxThread(Runnable runnable) {
		if (Platform.isFxApplicationThread()) {
			runnable.run();
		} else {
			Platform.runLater(runnable);
		}
	}
}
