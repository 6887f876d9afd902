/*
 * A single log4j logger named codeless, set to INFO once when the class loads, plus a helper that
 * turns a throwable's stack trace into a string that can be logged.
 */
package com.tendcloud.codelessplugin.test;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The doters' logger: info and error lines go to the console.
 */
public class LogUtils {
    private static final String NAME = "codeless";
    private static final Logger logger = LogManager.getLogger(NAME);

    static {
        // Sets the level on the codeless logger only, so its debug and trace lines are dropped.
        Configurator.setLevel(NAME, Level.INFO);
    }

    public static Logger getLogger() {
        return logger;
    }

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
