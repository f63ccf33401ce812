/*
 * Checks each Platform query against the command output it should match, using SystemExec for the
 * expected values where the host decides them. Platform.get() supplies the instance. Failing
 * commands surface as ExecFailedException, whose message is taken from the command's stderr. The
 * last tests cover SystemExec directly: output is joined line by line, and the trailing Tcl stack
 * trace is cut only for Tcl scripts.
 */
package com.pelvemex.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * Platform commands, run on the stand-in platform scripts that stubs/install.sh puts in
 * place.
 */
public class PlatformTest {

    @Test
    public void platformCommandsAnswer() throws Exception {
        Platform platform = Platform.get();
        // SystemExec.exec returns the command's stdout, so it can be compared directly with the
        // getter.
        assertEquals(SystemExec.exec("hostname"), platform.getHostname());
        assertEquals("A", platform.getControllerId());
        assertEquals(SystemExec.exec("uname", "-m"), platform.getHardwareModel());
        assertEquals(SystemExec.exec("uname", "-r"), platform.getPlatformSoftwareVersion());
        // Only the length of the serial numbers is fixed, not their content.
        assertEquals(12, platform.getSystemSerialNumber().length());
        assertEquals(12, platform.getChassisSerialNumber().length());
        assertFalse(platform.isHaEnabled());
        assertEquals("1", platform.getDbVersion().getOutput());
        assertEquals(0, platform.backupDb().getExitValue());
        assertEquals(0, platform.upgradeDb().getExitValue());
        platform.clearConfigSyncError();
        platform.reloadRsyslog();
        // failover must throw, and the exception message carries the command's error text.
        try {
            platform.failover();
            fail("failover without a peer");
        } catch (ExecFailedException expected) {
            assertEquals("failover not possible: no HA peer", expected.getMessage());
        }
    }

    @Test
    public void haStatusIsSplitIntoLines() throws Exception {
        // getHaStatus returns the status output as a list with one entry per line.
        assertEquals(Arrays.asList("Node: " + SystemExec.exec("hostname"), "Role: active", "Peer: none", "HA: disabled"),
                Platform.get().getHaStatus());
    }

    @Test
    public void moveFileMovesAndCutsTheTclStackTraceOfItsError() throws Exception {
        // A freshly created temp file exists, so the first move succeeds; the second move uses the
        // path-string overload on the now-missing source.
        File source = File.createTempFile("alert-service", ".txt");
        File destination = new File(source.getPath() + ".moved");
        Platform.get().moveFile(source, destination);
        assertFalse(source.exists());
        assertTrue(destination.delete());
        try {
            Platform.get().moveFile(source.getPath(), destination.getPath());
            fail("moved a missing file");
        } catch (ExecFailedException expected) {
            // The message ends with the error line itself; no trace lines follow it.
            assertEquals("error renaming \"" + source.getPath() + "\": no such file or directory", expected.getMessage());
        }
    }

    @Test
    public void uptimeComesFromProcUptime() throws Exception {
        String uptime = Platform.get().getSystemUptime();
        // The first field of /proc/uptime is seconds since boot. The minutes part is seconds / 60
        // % 60; for example, 3725 s gives 62 minutes, hence 2. The singular form is accepted for
        // 1.
        double seconds = Double.parseDouble(new String(Files.readAllBytes(new File("/proc/uptime").toPath())).split(" ")[0]);
        assertTrue(uptime, uptime.endsWith((int) (seconds / 60 % 60) + " minutes ")
                || uptime.endsWith((int) (seconds / 60 % 60) + " minute "));
    }

    @Test
    public void execReturnsStdoutAndThrowsStderrOnFailure() throws Exception {
        // Output lines are joined with \n and the trailing newline is dropped.
        assertEquals("one\ntwo", SystemExec.exec("sh", "-c", "echo one; echo two"));
        try {
            // A non-zero exit throws, and only stderr becomes the message; "out" from stdout is
            // not included.
            SystemExec.exec("sh", "-c", "echo out; echo bad input >&2; exit 3");
            fail("no exception for exit value 3");
        } catch (ExecFailedException expected) {
            assertEquals("bad input", expected.getMessage());
        }
        // a trace is cut only for Tcl scripts
        try {
            // The command here is sh, not a Tcl script, so the stderr lines that look like a Tcl
            // trace stay in the message.
            SystemExec.exec(Arrays.asList("sh", "-c", "echo msg >&2; echo '    while executing' >&2;"
                    + " echo '    (file \"x.tcl\" line 1)' >&2; exit 1"), true);
            fail("no exception for exit value 1");
        } catch (ExecFailedException expected) {
            assertTrue(expected.getMessage().contains("while executing"));
        }
    }
}
