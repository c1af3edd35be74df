/*
 * Starts each command-line main class in a JVM of its own and checks what it prints and the exit
 * code it ends with, for both good and bad arguments.
 */
package com.torrazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MainCommandsTest {

    /** Runs a main class in a JVM of its own; returns what it printed once it exits with exitCode. */
    private static String run(int exitCode, String... args) throws Exception {
        // The child JVM gets the same java binary and class path as this one and nothing else. A
        // chain property set in this JVM is therefore not passed on.
        List<String> command = new ArrayList<String>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(args));
        // Merging stderr into stdout lets the checks see stack traces such as the
        // NumberFormatException.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try {
            // A child still running after 30 seconds fails the test instead of hanging it.
            assertTrue("still running: " + command, process.waitFor(30, TimeUnit.SECONDS));
            String out = new String(process.getInputStream().readAllBytes());
            // The whole output serves as the failure message, so a wrong exit code shows what the
            // child printed.
            assertEquals(out, exitCode, process.exitValue());
            return out;
        } finally {
            // In the finally block this kills a child left running after a failed wait. For a
            // child that has already exited it does nothing.
            process.destroyForcibly();
        }
    }

    @Test
    public void jtagselectPrintsUsageOrExitsThroughTheError() throws Exception {
        // With no arguments, Main prints its usage text and exits with 0.
        assertTrue(run(0, "com.torrazo.jtagselect.Main").contains("function: 1 and 2 requires port number with"));
        // An unknown device makes Main exit with 1 and print the error's message.
        assertTrue(run(1, "com.torrazo.jtagselect.Main", "0xDEAD", "2").contains("Could not find device 0xDEAD"));
    }

    @Test
    public void jtaginterfaceMainChecksItsTwoArguments() throws Exception {
        run(0, "com.torrazo.jtaginterface.Main", "0x0A1B2C3D", "0x10");
        // The second argument is parsed as a number, so "ten" ends the JVM with exit code 1 and a
        // NumberFormatException, while "0x10" exits with 0.
        assertTrue(run(1, "com.torrazo.jtaginterface.Main", "0x0A1B2C3D", "ten").contains("NumberFormatException"));
    }
}
