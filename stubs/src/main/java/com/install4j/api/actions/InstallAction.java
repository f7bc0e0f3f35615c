package com.install4j.api.actions;

/**
 * Stand-in for the install4j install action type; the installer scripts only receive it.
 */
public interface InstallAction {
}
