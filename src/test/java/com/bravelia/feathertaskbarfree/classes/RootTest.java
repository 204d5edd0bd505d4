/*
 * Checks root detection and commands against su binaries found through the static
 * Root.SU_LOCATIONS, which each test sets before creating a Root so no earlier test's path carries
 * over.
 */
package com.bravelia.feathertaskbarfree.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravelia.feathertaskbarfree.Host;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class RootTest extends Host {

    @Test
    public void withoutSuTheDeviceIsNotRootedAndNothingRuns() {
        // A path that does not exist means no su, so access is not granted and both power commands
        // report failure.
        Root.SU_LOCATIONS = new String[]{"/system/xbin/su-missing"};
        Root root = new Root();
        assertFalse(root.isRootedDevice());
        root.requestRoot();
        assertFalse(root.accessGranted());
        assertFalse(root.shutdownDevice());
        assertFalse(root.restartDevice());
    }

    @Test
    public void suThatRefusesGrantsNoAccess() throws Exception {
        File su = File.createTempFile("refusing-su", "");
        // The script exists and is executable, so the device counts as rooted, but it prints a
        // non-root uid, so requesting root still grants no access.
        Files.write(su.toPath(), Arrays.asList("#!/bin/sh", "echo 'uid=2000(shell)'"));
        su.setExecutable(true);
        Root.SU_LOCATIONS = new String[]{su.getPath()};
        Root root = new Root();
        assertTrue(root.isRootedDevice());
        root.requestRoot();
        assertFalse(root.accessGranted());
    }

    @Test
    public void theStandInSuAnswersAsRootAndRecordsPowerCommands() throws Exception {
        File device = rootedDevice();
        Root root = new Root();
        assertTrue(root.isRootedDevice());
        root.requestRoot();
        assertTrue(root.accessGranted());
        assertTrue(root.shutdownDevice());
        assertTrue(root.restartDevice());
        // The log holds one line per command in call order, so shutdown must send "reboot -p" and
        // restart plain "reboot".
        assertEquals(Arrays.asList("reboot -p", "reboot"), Files.readAllLines(new File(device, "su.log").toPath()));
    }
}
