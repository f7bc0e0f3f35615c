/*
 * Starts the program with AppHarness defaults and checks that startup created the logging
 * properties, the log file and the lock file in the data directory. It then checks that a wrong
 * password shows the forgotten-password message and no main panel, and that the right one opens
 * the main panel with the user name set in the model.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.util.Messages;

/** The program starts with the login window; a wrong password shows the error, the right one opens the main window. */
class StartLoginTest {

    @Test
    void startShowsLoginAndTheRightPasswordOpensTheMainWindow() throws Exception {
        try (AppHarness app = AppHarness.start()) {
            assertTrue(new File(app.dataDir(), "logging.properties").isFile());
            assertTrue(Files.readString(new File(app.dataDir(), "log/roastingintelligence0.log").toPath()).contains("Initialized logging from"));
            assertTrue(new File(app.dataDir(), ".roastingintelligence.lock").isFile());
            assertEquals(Messages.m_("Pelviria Roasting Intelligence") + " - " + Messages.m_("Login"), AppHarness.fx(app.stage()::getTitle));

            app.login(AppHarness.USER, "wrong");
            // Waiting for any text on the error label marks the failed login as handled before its
            // exact message is compared.
            AppHarness.waitUntil(() -> ((Label) app.lookup("#errorLabel")).getText() != null);
            assertEquals(Messages.PASSWORD_FORGOTTEN_MESSAGE, AppHarness.fx(((Label) app.lookup("#errorLabel"))::getText));
            assertNull(app.lookup(".main-panel"));

            app.login(AppHarness.USER, AppHarness.PASSWORD);
            AppHarness.waitUntil(() -> app.lookup(".main-panel") != null && app.stage().isShowing());
            assertEquals(AppHarness.USER, app.model().getUserName());
        }
    }
}
