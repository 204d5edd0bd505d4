package com.bravelia.feathertaskbarfree.classes;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Root access through the device's su binary. su is looked for only where Android devices keep it
 * and is run by its full path, never from PATH.
 */
public class Root {

    /**
     * Where rooted devices keep su, searched in this order.
     */
    public static String[] SU_LOCATIONS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sbin/su", "/vendor/bin/su", "/su/bin/su"};

    private boolean accessGranted = false;

    public boolean isRootedDevice() {
        return findSu() != null;
    }

    /**
     * Asks su who it runs as; on a rooted phone this shows the grant prompt. Access counts as
     * granted only when su answers as uid 0.
     */
    public void requestRoot() {
        String answer = runAsRoot("id");
        accessGranted = answer != null && answer.contains("uid=0");
    }

    public boolean accessGranted() {
        return accessGranted;
    }

    public boolean shutdownDevice() {
        return runAsRoot("reboot -p") != null;
    }

    public boolean restartDevice() {
        return runAsRoot("reboot") != null;
    }

    private String findSu() {
        for (String location : SU_LOCATIONS) {
            if (new File(location).canExecute()) {
                return location;
            }
        }
        return null;
    }

    /**
     * Returns what su printed, or null when there is no su, it could not run or it refused.
     */
    private String runAsRoot(String command) {
        String su = findSu();
        if (su == null) {
            return null;
        }
        try {
            Process process = new ProcessBuilder(su, "-c", command).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
            }
            return process.waitFor() == 0 ? output.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
