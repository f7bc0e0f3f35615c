package com.pelviria.roastingintelligence.system.impl;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.pelviria.roastingintelligence.system.SystemSupport;

/**
 * Restarts the program with the same java command line: the java of java.home, the JVM options,
 * the class path, the main class and the arguments.
 */
public class JavaSystemSupport implements SystemSupport {

    private static final Log log = LogFactory.getLog(JavaSystemSupport.class);

    @Override
    public void restart() throws Exception {
        final List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        // main class (or jar) and the arguments: the tail of the process's own arguments that, joined
        // with spaces, gives sun.java.command, so a space inside one stays; split at the spaces only
        // where the platform does not give the process's arguments
        final String javaCommand = System.getProperty("sun.java.command").trim();
        List<String> mainAndArguments = Arrays.asList(javaCommand.split("\\s+"));
        final List<String> processArguments = Arrays.asList(ProcessHandle.current().info().arguments().orElse(new String[0]));
        for (int i = 0; i < processArguments.size(); i++) {
            if (String.join(" ", processArguments.subList(i, processArguments.size())).equals(javaCommand)) {
                mainAndArguments = processArguments.subList(i, processArguments.size());
            }
        }
        if (mainAndArguments.get(0).endsWith(".jar")) {
            command.add("-jar");
        } else {
            command.add("-cp");
            command.add(System.getProperty("java.class.path"));
        }
        command.addAll(mainAndArguments);
        log.info("Restarting: " + command);
        new ProcessBuilder(command).inheritIO().start();
        System.exit(0);
    }
}
