/*
 * A JavaFX test driven through AppHarness. It logs in, then uses reflection to open the
 * preferences window through the controller's private showPreferences and preferencesWindow. It
 * picks German and the first machine, saves, and restarts; the login and menu texts must then come
 * from the German Messages bundle. UI work goes through AppHarness.fx so it runs on the FX thread.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuBar;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import com.pelviria.roastingintelligence.ui.JavaFxController;

/**
 * The language chosen in the preferences speaks at the next start, in the views and in
 * the code's texts; a text no bundle holds shows as it is.
 */
class LanguageTest {

    @Test
    @SuppressWarnings("unchecked")
    void theChosenLanguageSpeaksAtTheNextStart() throws Exception {
        try (AppHarness app = AppHarness.start()) {
            app.login(AppHarness.USER, AppHarness.PASSWORD);
            AppHarness.waitUntil(() -> app.lookup(".main-panel") != null && app.model().getSyncTime() > 0); // machines loaded
            JavaFxController controller = app.controller();
            Method show = JavaFxController.class.getDeclaredMethod("showPreferences");
            show.setAccessible(true);
            Field window = JavaFxController.class.getDeclaredField("preferencesWindow");
            window.setAccessible(true);
            // The Stage is read before showPreferences runs, so the field must already hold the
            // same window that is shown and closed afterwards.
            Stage preferences = (Stage) window.get(controller);
            AppHarness.fx(() -> {
                show.invoke(controller);
                ((ComboBox<Locale>) preferences.getScene().lookup("#localeComboBox")).setValue(Locale.GERMAN);
                ((ComboBox<?>) preferences.getScene().lookup("#machineComboBox")).getSelectionModel().select(0);
                return null;
            });
            // Posted without waiting for it, then the test polls until the window closes.
            Platform.runLater(((Button) preferences.getScene().lookup("#saveButton"))::fire); // the machine's sync waits in a dialog
            AppHarness.waitUntil(() -> !preferences.isShowing());

            ResourceBundle german = ResourceBundle.getBundle("Messages", Locale.GERMAN);
            // Guards the later checks: if the German bundle returned the key unchanged, they would
            // pass in English too.
            assertNotEquals("Remember credentials", german.getString("Remember credentials"));
            // restart gives a second harness on the same home. The inner try closes it before the
            // outer one closes the first.
            try (AppHarness next = app.restart()) {
                AppHarness.waitUntil(() -> next.lookup("#rememberMeCheckbox") != null);
                assertEquals(german.getString("Remember credentials"), AppHarness.fx(((CheckBox) next.lookup("#rememberMeCheckbox"))::getText));
                // The title joins a fixed product prefix with the translated "Login".
                assertEquals("Pelviria Roasting Intelligence - " + german.getString("Login"), AppHarness.fx(next.stage()::getTitle));
                next.login(AppHarness.USER, AppHarness.PASSWORD);
                AppHarness.waitUntil(() -> next.lookup(".menu-bar") != null);
                // The menu key carries the mnemonic underscore, as written in the bundle.
                assertEquals(german.getString("_Account"), AppHarness.fx(() -> ((MenuBar) next.lookup(".menu-bar")).getMenus().get(0).getText()));
            }
        }
    }
}
