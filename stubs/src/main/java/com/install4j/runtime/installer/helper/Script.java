package com.install4j.runtime.installer.helper;

import java.io.Serializable;

/**
 * Stand-in for the install4j script base class: the installer host calls {@link #evaluate} with
 * the context and the action.
 */
public abstract class Script implements Serializable {
    private static final long serialVersionUID = 1L;

    protected abstract Object evaluate(Object[] args) throws Exception;

    /** Runs the script as the installer host does. */
    public Object run(Object... args) throws Exception {
        return evaluate(args);
    }
}
