/*
 * Runs platform operations by launching external programs and scripts, and reads system uptime
 * from /proc/uptime. Each public operation picks a Command constant. makeCmd turns it and its
 * arguments into an argument list, and exec, execWithResult or execMultiLinesResult hand that list
 * to SystemExec. One shared instance is reached through get(), built lazily by a holder class, and
 * set() can replace it. The hardware model is the only value cached between calls.
 */
package com.pelvemex.platform;

import com.pelvemex.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class Platform {


    String hardwareModel = null;

    private static final String PLATFORM_SCRIPT_DIRECTORY = "/opt/pelvemex/platform/";

    protected Platform() {
    }

    /**
     * The holder class loads on the first get() call, so JVM class initialization builds the
     * default instance lazily and thread-safely.
     */
    private static class SingletonHolder {

        private static Platform ourInstance = new Platform();
    }

    public static Platform get() {
        return SingletonHolder.ourInstance;
    }

    /**
     * Replaces the instance that every later get() returns; callers already holding the old one
     * keep using it.
     */
    public static void set(Platform plat) {
        SingletonHolder.ourInstance = plat;
    }

    /**
     * With isSource true the local directory is pushed to peerDirectory on peerHostName; otherwise
     * the peer directory is pulled into localDirectory. In both cases --delete removes destination
     * files absent from the source, ssh -q is the remote shell, and rsync runs under sudo.
     */
    public void rsync(boolean isSource, String peerHostName, String peerDirectory, String localDirectory)
            throws ExecFailedException {
        if (isSource) {
            exec(makeCmd(Command.RSYNC, "-arz", "--delete", localDirectory, "-e", "ssh -q",
                    "root@" + peerHostName + ":" + peerDirectory));
        } else {
            exec(makeCmd(Command.RSYNC, "-arz", "--delete", "-e", "ssh -q", "root@" + peerHostName + ":" + peerDirectory,
                    localDirectory));
        }
    }

    public void moveFile(String source, String destination) throws ExecFailedException {
        exec(makeCmd(Command.MOVE_FILE, source, destination));
    }

    public void moveFile(File source, File destination) throws ExecFailedException {
        exec(makeCmd(Command.MOVE_FILE, source.getAbsolutePath(), destination.getAbsolutePath()));
    }

    /**
     * Ends the whole JVM with status 0.
     */
    public void stopSnmpAgent() {
        System.exit(0);
    }

    public void failover() throws ExecFailedException {
        hamonCmd("-O");
    }

    public ArrayList<String> getHaStatus() throws ExecFailedException {
        return hamonCmd();
    }

    /**
     * With no arguments, as getHaStatus calls it, the plain HAMonCmd report comes back with one
     * list element per output line; HAMonCmd runs without sudo.
     */
    public ArrayList<String> hamonCmd(String... args) throws ExecFailedException {
        return execMultiLinesResult(makeCmd(Command.HAMON_CMD, args));
    }

    public String getSystemUptime() throws ExecFailedException {
        String delim = "[ ]+";
        try{
            // /proc/uptime holds two space-separated numbers, the first being seconds since boot;
            // for "12345.67 54321.00" only 12345.67 is converted. A missing or unreadable file
            // becomes ExecFailedException.
            File uptimeFile = new File("/proc/uptime");
            String uptimeContents = FileUtils.readFileToString(uptimeFile);
            String uptimeContentsArray[] = uptimeContents.split(delim);
            Double uptimeSeconds = Double.parseDouble(uptimeContentsArray[0]);
            return Utils.convertSecondsToDays(uptimeSeconds);
        }
        catch (IOException e){
            throw new ExecFailedException("Couldn't read /proc/uptime: "+e.getMessage(),e);
        }
    }

    /**
     * One-argument commands resolve under PLATFORM_SCRIPT_DIRECTORY. Example:
     * "/opt/pelvemex/platform//moveFile.tcl", where the doubled slash resolves the same on Unix.
     */
    private enum Command {
        MOVE_FILE("moveFile.tcl"),
        GET_HOSTNAME("getHostname.tcl"),
        RSYNC("/usr/bin", "rsync", true),
        HAMON_CMD("/usr/pelvemex/bin", "HAMonCmd", false),
        IS_HA_ENABLED("isHaEnabled.py", true),
        GET_SYSTEM_SERIAL("/usr/local/pelvemex/bin", "product-serial", true),
        GET_CHASSIS_SERIAL("/usr/local/pelvemex/bin", "chassis-serial", true),
        GET_PLATFORM_SOFTWARE_VERSION("/usr/local/pelvemex/bin", "sysvers", false),
        GET_CONTROLLER_ID("/usr/local/pelvemex/bin", "get_ctrlid", true),
        GET_HARDWARE_MODEL("getHardwareModel.py", true),
        DB_UTILS("/opt/pelvemex/platform/dbutil", "dbutil.sh", false),
        RELOAD_RSYSLOG("reloadRsyslog.py", true);

        private String name;
        private boolean requiresRoot = false;
        private String path;

        /**
         * A script given only by name lives in PLATFORM_SCRIPT_DIRECTORY and runs without root
         * unless the two-argument form sets requiresRoot.
         */
        Command(String name) {
            this.name = name;
            this.path = PLATFORM_SCRIPT_DIRECTORY;
        }

        Command(String name, boolean requiresRoot) {
            this(name);
            this.requiresRoot = requiresRoot;
        }

        /**
         * Chains to the one-argument constructor, then overrides its default path with the given
         * directory.
         */
        Command(String path, String name, boolean requiresRoot) {
            this(name);
            this.path = path;
            this.requiresRoot = requiresRoot;
        }

        public String toString() {
            return this.name;
        }

        public String getFullPath() {
            if (this.path == "") {
                return name;
            } else {
                // For example, HAMON_CMD gives "/usr/pelvemex/bin/HAMonCmd".
                return this.path + "/" + this.name;
            }
        }

        public boolean requiresRoot() {
            return this.requiresRoot;
        }
    }

    private static String exec(List<String> cmdAndArgs) throws ExecFailedException {
        return SystemExec.exec(cmdAndArgs, true);
    }

    private static SystemExecResult execWithResult(List<String> cmdAndArgs) throws ExecFailedException {
        return SystemExec.execWithResult(cmdAndArgs, true);
    }

    private static ArrayList<String> execMultiLinesResult(List<String> cmdAndArgs) throws ExecFailedException {
        ArrayList<String> result = new ArrayList<String>();
        String output = SystemExec.exec(cmdAndArgs, true);
        // Null or empty output yields an empty list rather than a list holding one empty line.
        if(output == null || output.length() == 0){
            return result;
        }
        else{
            String delim = "\n";
            // String.split drops trailing empty strings, so "a\nb\n" becomes ["a", "b"].
            String outputArray[] = output.split(delim);
            for(String line : outputArray){
                result.add(line);
            }
        }
        return result;
    }

    public boolean isHaEnabled() throws ExecFailedException {
        // trim strips the trailing newline from the script output; parseBoolean returns true only
        // for "true" in any letter case, so every other output reads as false.
        return Boolean.parseBoolean(exec(makeCmd(Command.IS_HA_ENABLED)).trim());
    }

    public void clearConfigSyncError() throws ExecFailedException {
        hamonCmd("-c", "ConfigSync");
    }

    // Builds the command line, prefixed with non-interactive sudo for commands that need root.
    private static List<String> makeCmd(Command c, String... args) {
        ArrayList<String> cmd = new ArrayList<String>();
        if (c.requiresRoot()) {
            cmd.add("/usr/bin/sudo");
            cmd.add("-n");
        }
        // For example, makeCmd(Command.RSYNC, "-arz") yields ["/usr/bin/sudo", "-n",
        // "/usr/bin/rsync", "-arz"].
        cmd.add(c.getFullPath());
        cmd.addAll(Arrays.asList(args));
        return cmd;
    }

    /**
     * The three dbutil calls return the full SystemExecResult rather than only the output text,
     * each passing its action word as the script's single argument.
     */
    public SystemExecResult getDbVersion() throws ExecFailedException {
        return execWithResult(makeCmd(Command.DB_UTILS, "version"));
    }

    public SystemExecResult backupDb() throws ExecFailedException {
        return execWithResult(makeCmd(Command.DB_UTILS, "backup"));
    }

    public SystemExecResult upgradeDb() throws ExecFailedException {
        return execWithResult(makeCmd(Command.DB_UTILS, "update"));
    }

    public String getHostname() throws ExecFailedException {
        return exec(makeCmd(Command.GET_HOSTNAME));
    }

    public String getControllerId() throws ExecFailedException {
        return exec(makeCmd(Command.GET_CONTROLLER_ID, "--name"));
    }

    public String getSystemSerialNumber() throws ExecFailedException {
        return exec(makeCmd(Command.GET_SYSTEM_SERIAL));
    }

    public String getChassisSerialNumber() throws ExecFailedException {
        return exec(makeCmd(Command.GET_CHASSIS_SERIAL));
    }

    public String getPlatformSoftwareVersion() throws ExecFailedException {
        return exec(makeCmd(Command.GET_PLATFORM_SOFTWARE_VERSION));
    }


    public synchronized String getHardwareModel() throws ExecFailedException {
        // The value is cached after the first successful run, and synchronized makes concurrent
        // first callers run the script once. If the script throws, the field stays null and the
        // next call tries again.
        if(hardwareModel == null){
            hardwareModel = exec(makeCmd(Command.GET_HARDWARE_MODEL));
        }
        return hardwareModel;
    }

    public void reloadRsyslog() throws ExecFailedException {
        exec(makeCmd(Command.RELOAD_RSYSLOG));
    }
}
