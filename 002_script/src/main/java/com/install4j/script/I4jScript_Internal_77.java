package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.util.prefs.Preferences;

import org.pelviria.roastingintelligence.remote.Version;

public class I4jScript_Internal_77 extends Script {
    private static final long serialVersionUID = 1L;

    public I4jScript_Internal_77() {
    }

    /**
     * Stores the installed version and sets or clears the auto-update suspension flag. It always
     * returns true, so the action goes on.
     */
    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        Version version = new Version(context.getVersion());
        Preferences preferences = Preferences.userRoot().node("com.pelviria.roastingintelligence.install4j");
        // On a first install no version is stored, so the flag is left untouched.
        String oldVersion = preferences.get("version", null);
        if (oldVersion!=null) {
            // installing an older version than before suspends auto-updates
            if (version.compareTo(new Version(oldVersion)) < 0) {
                preferences.putBoolean("autoUpdateSuspended", true);
            }
            else {
                // Reinstalling the same or a newer version lifts any earlier suspension.
                preferences.remove("autoUpdateSuspended");
            }
        }
        preferences.put("version", version.toString());
        // Flush persists the changes now. A backing-store failure throws here.
        preferences.flush();
        return true;
    }

    /**
     * <p>Evaluates the script. The args array contains the following elements:</p>
     * <p/>
     * <ul>
     * <li>InstallerContext context</li>
     * <li>InstallAction action</li>
     * </ul>
     */
    protected Object evaluate(Object[] args) throws Exception {
        //args[0] may have type: InstallerContext
        //args[1] may have type: InstallAction

        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
    }
}
