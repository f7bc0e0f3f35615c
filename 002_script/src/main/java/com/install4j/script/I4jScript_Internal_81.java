package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.util.prefs.Preferences;

public class I4jScript_Internal_81 extends Script {
    private static final long serialVersionUID = 1L;

    public I4jScript_Internal_81() {
    }

    /**
     * Returns false only while a downgrade has suspended auto-updates.
     */
    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        Preferences preferences = Preferences.userRoot().node("com.pelviria.roastingintelligence.install4j");
        // A missing key reads as false, so updates stay enabled on a first install and after the
        // flag is removed.
        return !preferences.getBoolean("autoUpdateSuspended", false);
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
