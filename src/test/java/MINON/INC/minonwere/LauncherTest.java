/*
 * Runs the client as separate processes: the parent through the stubs/launch script, and a child
 * through java with Launcher and the child properties set. Each process gets its own folder under
 * target/run, a daemon thread reads its merged output line by line into output, and commands reach
 * it through its standard input. expect sends commands and waits for a matching line, and after
 * each test every started process and its descendants are killed.
 */
package MINON.INC.minonwere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The client started as its users start it, driven through its standard input. */
class LauncherTest {
    /**
     * Without a basedir system property the class fails to initialize, since Path.of rejects null.
     */
    static final Path ROOT = Path.of(System.getProperty("basedir"));
    static final String CLASSPATH = ROOT + "/target/classes:" + ROOT + "/target/lib/*";
    static final String LAUNCHER = "net.fabricmc.loader.launch.Launcher";

    /**
     * Copy-on-write lists, because reader threads append while the test thread reads and the
     * cleanup iterates.
     */
    final List<Process> started = new CopyOnWriteArrayList<>();
    final List<String> output = new CopyOnWriteArrayList<>();
    PrintWriter input;

    @AfterEach
    void endProcesses() {
        // Descendants are killed first: once a parent dies its children are reparented and no
        // longer show up as its descendants.
        for (Process process : started) {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
        }
    }

    Process start(Path dir, String... command) throws IOException {
        Files.createDirectories(dir);
        // Deleting the config gives each launch the default profiles.
        Files.deleteIfExists(dir.resolve("config/minonwere.json"));
        // With stderr merged, a stack trace also lands in output and shows in a failed expect's
        // message.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        started.add(process);
        // input is replaced on each start, so expect always talks to the latest process while
        // output gathers the lines of all of them.
        input = new PrintWriter(process.getOutputStream(), true);
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines().forEach(output::add));
        // A daemon reader does not keep the test JVM alive if a process never closes its output.
        reader.setDaemon(true);
        reader.start();
        return process;
    }

    /** Sends the commands, then waits until a line printed after them contains the text. */
    void expect(String text, String... commands) throws InterruptedException {
        // Only lines after this index count, so text printed by an earlier command cannot satisfy
        // the wait; the loop polls 300 times, 100 ms apart, about 30 seconds.
        int from = output.size();
        for (String command : commands) {
            input.println(command);
        }
        for (int i = 0; i < 300; i++) {
            if (output.subList(from, output.size()).stream().anyMatch(line -> line.contains(text))) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No \"" + text + "\" in:\n" + String.join("\n", output));
    }

    @Test
    void parentLaunchesTunesFreezesAndClosesAChild() throws Exception {
        // A game directory with a space checks that it reaches the child as one argument.
        Process parent = start(ROOT.resolve("target/run/parent"), ROOT + "/stubs/launch", "--username", "Player", "--gameDir", "run dir");
        expect("  [Minonwere]", "screen");
        expect(" Child2", "click Minonwere", "screen");
        // A second click before the launch gets going starts no second child.
        input.println("click Remove #2");
        input.println("click Launch");
        input.println("click Launch");
        // Each round has the client wait 5 ticks (0.25 s at 20 ticks a second) before printing the
        // screen, and waits for "[Close]" so the next round starts after that print; 60 rounds
        // bound how long the launch may take.
        for (int i = 0; i < 60 && output.stream().noneMatch(line -> line.endsWith("  RUNNING")); i++) {
            expect("  [Close]", "wait 5", "screen");
        }
        expect("  RUNNING", "screen");
        // The child is recognized by the property the parent puts on its command line; exactly one
        // must exist despite the double Launch click.
        List<ProcessHandle> children = parent.descendants().filter(p -> p.info().commandLine().orElse("").contains("-Dminonwere.child=true")).toList();
        assertEquals(1, children.size());
        ProcessHandle child = children.get(0);
        String line = child.info().commandLine().orElseThrow();
        // The default 60 fps and 8 chunks reach the child as system properties.
        assertTrue(line.contains("--username Child1") && line.contains("-Dminonwere.opt.fps=60 -Dminonwere.opt.chunks=8"), line);
        assertTrue(List.of(child.info().arguments().orElseThrow()).contains("run dir"), line);

        // Sliding Max FPS to its right end gives 260, and the value is written to the parent's
        // config at once.
        expect("{Max FPS: 260}", "click Settings", "slide Max FPS 1", "screen");
        assertTrue(Files.readString(ROOT.resolve("target/run/parent/config/minonwere.json")).contains("260"));
        Path stat = Path.of("/proc", String.valueOf(child.pid()), "stat");
        // Freezing suspends the child process, so /proc shows T (stopped); after unfreezing it
        // must show anything but T.
        expect("[Unfreeze Process]", "click Freeze Process", "screen");
        assertEquals("T", ChildManagerTest.state(stat));
        expect("[Freeze Process]", "click Unfreeze Process", "screen");
        assertFalse(ChildManagerTest.state(stat).equals("T"));

        // "wait 20" delays the screen print by 20 ticks, about one second, giving the child time
        // to stop.
        expect("  STOPPED", "click Back", "click Close #2", "wait 20", "screen");
        // onExit completes when the child process ends; otherwise the 10 second get throws a
        // TimeoutException.
        assertTrue(child.onExit().get(10, TimeUnit.SECONDS) != null);
        // quit ends the parent through System.exit(0).
        input.println("quit");
        assertTrue(parent.waitFor(10, TimeUnit.SECONDS));
    }

    @Test
    void childConnectsBackAndAppliesItsOptions() throws Exception {
        // Port 0 lets the system pick a free port for the test's parent end.
        try (ServerSocket server = new ServerSocket(0)) {
            start(ROOT.resolve("target/run/child"), "java", "-cp", CLASSPATH, "-Dminonwere.child=true",
                    "-Dminonwere.parentPort=" + server.getLocalPort(), "-Dminonwere.childId=1",
                    "-Dminonwere.opt.fps=30", "-Dminonwere.opt.chunks=3", LAUNCHER, "--username", "Child1");
            try (Socket link = server.accept()) {
                // The child's first message on the link is its id, written with writeUTF.
                assertEquals("1", new DataInputStream(link.getInputStream()).readUTF());
                expect("Window title: Minecraft - Child (Child1)", "title");
                // These values come from the -D properties: 30 fps and 3 chunks.
                expect("framerateLimit=30 enableVsync=false renderDistance=3 simulationDistance=5", "wait 1", "options");
                expect("Screen: Title Screen", "screen");
                // A child gets no Minonwere button on its title screen, so the line for that
                // button at 5,5 must be absent.
                assertFalse(output.contains("   5    5  [Minonwere]"));

                // Options travel as "NAME:value" strings written with writeUTF.
                new DataOutputStream(link.getOutputStream()).writeUTF("OPT_FPS:45");
                expect("framerateLimit=45", "wait 2", "options");
            }
        }
        // With no parent to connect to, the child exits.
        int closedPort;
        // Opening and then closing a server socket yields a port where nothing listens.
        try (ServerSocket gone = new ServerSocket(0)) {
            closedPort = gone.getLocalPort();
        }
        Process orphan = start(ROOT.resolve("target/run/child"), "java", "-cp", CLASSPATH, "-Dminonwere.child=true",
                "-Dminonwere.parentPort=" + closedPort, "-Dminonwere.childId=1", LAUNCHER);
        // The child must exit by itself within 30 seconds; otherwise waitFor returns false.
        assertTrue(orphan.waitFor(30, TimeUnit.SECONDS));
    }
}
