package stubs.install4j;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;

/**
 * Stand-in for the installer host's part: for each version given, it builds an installer context,
 * evaluates the installer scripts 77 (store the version) and 81 (may auto-update run?) as the
 * installer does, and prints what each returns.
 */
public final class InstallerRunner {
    private static final String SCRIPT_PACKAGE = "com.install4j.script.I4jScript_Internal_";

    private InstallerRunner() {
    }

    public static void main(String[] args) throws Exception {
        for (String version : args) {
            InstallerContext context = () -> version;
            InstallAction action = new InstallAction() {
            };
            System.out.println("install " + version + ": script 77 = " + evaluate(77, context, action)
                    + ", script 81 = " + evaluate(81, context, action));
        }
    }

    /** Evaluates the installer script with the given number. */
    public static Object evaluate(int number, InstallerContext context, InstallAction action) throws Exception {
        Script script = (Script) Class.forName(SCRIPT_PACKAGE + number).getDeclaredConstructor().newInstance();
        return script.run(context, action);
    }
}
