/*
 * Tests ExecCmd by running echo, seq, pwd, printenv, ls, timeout and sleep, so it needs a
 * Unix-like system with these on the path. Output goes to an Appendable, a Collection, a handler
 * or an object with doCall. An extra option argument is a working-directory string or an
 * environment map. exec2 turns a failing exit into an IllegalStateException.
 */
package com.brirolor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExecCmdTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void outputIntoAppendableAndCollection() {
        StringBuilder sb = new StringBuilder();
        // The result is the exit code; the three spaces come out as one because echo prints its
        // separate arguments hello and world.
        assertEquals(0, ExecCmd.exec("echo hello   world", sb));
        assertEquals("hello world\n", sb.toString());

        List<String> lines = new ArrayList<String>();
        // A Collection gets each line with its trailing newline, while handlers and doCall objects
        // get lines without it.
        ExecCmd.exec("seq 3", lines);
        assertEquals(Arrays.asList("1\n", "2\n", "3\n"), lines);
    }

    @Test
    public void handlerReturningFalseStopsReading() {
        final List<String> seen = new ArrayList<String>();
        ExecCmd.exec("seq 10", (ExecCmd.IHandleScrmsg) line -> seen.add(line) && seen.size() < 2);
        assertEquals(Arrays.asList("1", "2"), seen);
    }

    @Test
    public void closureGetsEachLine() {
        final List<Object> seen = new ArrayList<Object>();
        // doCall gets each line as an Object, and returning null does not stop the reading.
        ExecCmd.exec("seq 3", new Object() {
            @SuppressWarnings("unused")
            Object doCall(Object line) {
                seen.add(line);
                return null;
            }
        });
        assertEquals(Arrays.asList("1", "2", "3"), seen);
    }

    @Test
    public void optionIsWorkdirOrEnvironment() throws Exception {
        StringBuilder sb = new StringBuilder();
        // A String option is the working directory; the paths are compared in canonical form
        // because the temporary root may be reached through a symlink.
        ExecCmd.exec("pwd", sb, tmp.getRoot().getPath());
        assertEquals(tmp.getRoot().getCanonicalPath(), new File(sb.toString().trim()).getCanonicalPath());

        sb.setLength(0);
        Map<String, String> env = new HashMap<String, String>();
        env.put("brirolor_name", "value 1");
        // The key was stored as brirolor_name but printenv finds BRIROLOR_NAME, so the environment
        // keys reach the process upper-cased.
        ExecCmd.exec("printenv BRIROLOR_NAME", sb, env);
        assertEquals("value 1\n", sb.toString());
    }

    @Test
    public void exec2OnFailureThrowsReturnCodeAndScreen() {
        StringBuilder sb = new StringBuilder();
        try {
            // ls exits with 2 for a missing path; the message holds that code and the screen text,
            // which was also written into sb.
            ExecCmd.exec2("ls /no/such/path", sb);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("Return code:2"));
            assertTrue(sb.length() > 0);
            assertTrue(e.getMessage().contains("Screen msg:" + sb));
        }
        try {
            // timeout exits with 124 when it stops sleep after 0.3 seconds.
            ExecCmd.exec2("timeout 0.3 sleep 5");
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("Return code:124"));
        }
    }

    @Test
    public void mergeEnvironmentOverridesAnyCaseAndAddsUpperCased() {
        Map<String, String> target = new HashMap<String, String>();
        target.put("Path", "/bin");
        Map<String, String> env = new HashMap<String, String>();
        env.put("PATH", "/usr/bin");
        env.put("home", "/root");
        // PATH matches the existing key Path regardless of case, and that key keeps its spelling
        // with the new value; home has no match and is added as HOME.
        ExecCmd.mergeEnvironment(env, target);

        Map<String, String> expected = new HashMap<String, String>();
        expected.put("Path", "/usr/bin");
        expected.put("HOME", "/root");
        assertEquals(expected, target);
    }

    @Test(expected = IllegalArgumentException.class)
    public void loneEmptyQuotesAreRefused() {
        // A "" that stands alone as an argument is refused before anything runs.
        ExecCmd.exec("echo \"\" x");
    }
}
