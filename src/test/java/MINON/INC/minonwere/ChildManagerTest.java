/*
 * Tests ChildManager through its static methods in one JVM, with config/minonwere.json in the
 * working directory reset before each test. They check that a missing config is replaced by
 * defaults and that a given one is read, that the socket link reports a child's status and carries
 * option changes, and that freezing really suspends a process, seen through its state in /proc.
 */
package MINON.INC.minonwere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MINON.INC.minonwere.ChildManager.ChildInstance;
import MINON.INC.minonwere.ChildManager.ChildStatus;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChildManagerTest {
    static final Path CONFIG = Path.of("config", "minonwere.json");

    /**
     * Deleting the file and running init again puts the profiles and children behind
     * ChildManager's static methods back to the two defaults, so no test sees another's changes.
     */
    @BeforeEach
    void freshConfig() throws Exception {
        Files.deleteIfExists(CONFIG);
        ChildManager.init();
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 seconds), then asserts once more, so a condition
     * that never comes true fails the test instead of hanging it.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void missingConfigBecomesTheDefaultsAndAnExistingOneLoads() throws Exception {
        assertEquals("Child1", ChildManager.getProfiles().get(0).getUsername());
        assertEquals("2", ChildManager.getProfiles().get(1).getId());
        assertTrue(Files.readString(CONFIG).contains("\"Child2\""));

        // This profile names no targetFps, so the load must fill in the default of 60 while
        // keeping the given 4 chunks.
        Files.writeString(CONFIG, "[{\"id\":\"ab\",\"username\":\"Solo\",\"uuid\":\"u\",\"targetChunks\":4}]");
        ChildManager.loadConfig();
        assertEquals(1, ChildManager.getProfiles().size());
        assertEquals("Solo", ChildManager.getProfiles().get(0).getUsername());
        assertEquals(60, ChildManager.getProfiles().get(0).getTargetFps());
        assertEquals(4, ChildManager.getProfiles().get(0).getTargetChunks());
    }

    @Test
    void linkReportsStatusAndCarriesOptions() throws Exception {
        // startServer announces its port only on standard output, so output is captured for the
        // call and restored in finally even if the call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ChildManager.startServer();
        } finally {
            System.setOut(out);
        }
        // (?s) lets .* cross line breaks, so the whole captured text collapses to the digits after
        // "port: ", e.g. "...port: 51234\n" gives "51234".
        String port = printed.toString().replaceAll("(?s).*port: (\\d+).*", "$1");
        ChildInstance child = ChildManager.getActiveChildren().get("2");

        // With these properties this same JVM plays the child with id 2 and connects to its own
        // server, so one process checks both ends of the link.
        System.setProperty("minonwere.parentPort", port);
        System.setProperty("minonwere.childId", "2");
        ChildManager.connectToParent();
        await(() -> child.getStatus() == ChildStatus.RUNNING);
        ChildManager.sendRealtimeOption("2", "OPT_FPS", 33);
        ChildManager.sendRealtimeOption("2", "OPT_CHUNKS", 6);
        await(() -> ChildManager.runtimeTargetFps == 33 && ChildManager.runtimeTargetChunks == 6);

        // The parent closing the link is a clean close: the child thread ends without exiting.
        child.getSocket().close();
        await(() -> child.getStatus() == ChildStatus.STOPPED && child.getSocket() == null);

        // A connection that announces an id with no profile must be dropped: read returns -1 at
        // end of stream, and the 5 second timeout turns a server that keeps it open into a
        // SocketTimeoutException rather than a hang.
        try (Socket stranger = new Socket("127.0.0.1", Integer.parseInt(port))) {
            new DataOutputStream(stranger.getOutputStream()).writeUTF("no-such-id");
            stranger.setSoTimeout(5000);
            assertEquals(-1, stranger.getInputStream().read());
        }
    }

    @Test
    void freezeSuspendsAndUnfreezeResumesALiveProcess() throws Exception {
        ChildInstance child = ChildManager.getActiveChildren().get("1");
        // A stopped child has no process to suspend, so freezing it fails and leaves the status as
        // it was.
        assertFalse(ChildManager.freezeChild("1"));
        assertEquals(ChildStatus.STOPPED, child.getStatus());

        // A real sleep process is attached as the child's process; its state letter in /proc,
        // which exists on Linux, reads T once stopped and S once sleeping again.
        Process process = new ProcessBuilder("sleep", "60").start();
        try {
            child.setProcess(process);
            child.setStatus(ChildStatus.RUNNING);
            Path stat = Path.of("/proc", String.valueOf(process.pid()), "stat");

            assertTrue(ChildManager.freezeChild("1"));
            assertEquals(ChildStatus.FROZEN, child.getStatus());
            await(() -> state(stat).equals("T"));

            assertTrue(ChildManager.unfreezeChild("1"));
            assertEquals(ChildStatus.RUNNING, child.getStatus());
            await(() -> state(stat).equals("S"));
        } finally {
            process.destroyForcibly();
        }
    }

    /**
     * /proc/<pid>/stat reads "pid (name) state ...", and the name may hold spaces or parentheses,
     * so the state is taken after the last ')' and the space after it: "1234 (sleep) S 1 ..."
     * gives "S". Any read error, such as for an exited process, gives "" so await keeps polling.
     */
    static String state(Path stat) {
        try {
            String text = Files.readString(stat);
            return text.substring(text.lastIndexOf(')') + 2).split(" ")[0];
        } catch (Exception e) {
            return "";
        }
    }
}
