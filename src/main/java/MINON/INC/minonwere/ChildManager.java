/*
 * Launches and controls extra game client processes ("children") from a parent game instance, and
 * links each one back to the parent over a localhost TCP socket. The parent keeps child profiles
 * in a JSON config file and holds one ChildInstance per profile id in activeChildren. It starts a
 * server on a free port, then builds each child's command from its own JVM and game arguments,
 * adding system properties that carry that port and the child id. A child uses those properties to
 * connect back and send its id; the parent then marks it RUNNING and can push option messages that
 * set runtimeTargetFps and runtimeTargetChunks in the child. Windows native calls freeze, resume,
 * hide and trim a live child, and freeze and resume fall back to PowerShell. startServer must run
 * before launchChild, because a serverPort of 0 makes connectToParent in the child return without
 * connecting.
 */
package MINON.INC.minonwere;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Type;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

public class ChildManager {
    /**
     * Set only inside a child process, by connectToParent when an OPT_FPS message arrives; it
     * stays -1 until then, as runtimeTargetChunks does for OPT_CHUNKS.
     */
    public static int runtimeTargetFps = -1;
    public static int runtimeTargetChunks = -1;

    /**
     * Lifecycle: launchChild sets LAUNCHING, handleChildConnection or unfreezeChild sets RUNNING,
     * and freezeChild sets FROZEN. STOPPED returns when the child's socket closes or its process
     * exits.
     */
    public enum ChildStatus {
        STOPPED,
        LAUNCHING,
        RUNNING,
        FROZEN
    }

    /**
     * Serialized by Gson into the config file. Because there is a public no-arg constructor, Gson
     * keeps the defaults 60 and 8 for any field missing from the JSON.
     */
    public static class ChildProfile {
        private String id;
        private String username;
        private String uuid;
        private int targetFps = 60;
        private int targetChunks = 8;

        public ChildProfile() {}

        public ChildProfile(String id, String username, String uuid) {
            this.id = id;
            this.username = username;
            this.uuid = uuid;
        }

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getUsername() { return username; }
        public void setUsername(String username) { this.username = username; }
        public String getUuid() { return uuid; }
        public void setUuid(String uuid) { this.uuid = uuid; }
        public int getTargetFps() { return targetFps; }
        public void setTargetFps(int targetFps) { this.targetFps = targetFps; }
        public int getTargetChunks() { return targetChunks; }
        public void setTargetChunks(int targetChunks) { this.targetChunks = targetChunks; }
    }

    /**
     * Runtime state for one profile id. process is null until a launch starts and again after
     * exit, socket is null until the child connects back, and windowHidden records the last
     * successful toggleWindowVisibility call.
     */
    public static class ChildInstance {
        private final String id;
        private final String username;
        private final String uuid;
        private Process process;
        private ChildStatus status = ChildStatus.STOPPED;
        private Socket socket;
        private boolean windowHidden = false;

        public ChildInstance(String id, String username, String uuid) {
            this.id = id;
            this.username = username;
            this.uuid = uuid;
        }

        public String getId() { return id; }
        public String getUsername() { return username; }
        public String getUuid() { return uuid; }
        public Process getProcess() { return process; }
        public void setProcess(Process process) { this.process = process; }
        public ChildStatus getStatus() { return status; }
        public void setStatus(ChildStatus status) { this.status = status; }
        public Socket getSocket() { return socket; }
        public void setSocket(Socket socket) { this.socket = socket; }
        public boolean isWindowHidden() { return windowHidden; }
        public void setWindowHidden(boolean hidden) { this.windowHidden = hidden; }
    }

    /**
     * Each INSTANCE is loaded by JNA when its interface is first used; this succeeds only where
     * the named Windows DLL exists. suspendProcessJNA, resumeProcessJNA and optimizeRam catch
     * Throwable, so a load failure there becomes a false result.
     */
    public interface NtDll extends StdCallLibrary {
        NtDll INSTANCE = Native.load("ntdll", NtDll.class);
        int NtSuspendProcess(Pointer processHandle);
        int NtResumeProcess(Pointer processHandle);
    }

    public interface MyKernel32 extends StdCallLibrary {
        MyKernel32 INSTANCE = Native.load("kernel32", MyKernel32.class);
        Pointer OpenProcess(int dwDesiredAccess, boolean bInheritHandle, int dwProcessId);
        boolean CloseHandle(Pointer hObject);
    }

    public interface MyUser32 extends StdCallLibrary {
        MyUser32 INSTANCE = Native.load("user32", MyUser32.class);
        boolean ShowWindow(Pointer hWnd, int nCmdShow);
        boolean EnumWindows(WNDENUMPROC lpEnumFunc, Pointer lParam);
        int GetWindowThreadProcessId(Pointer hWnd, IntByReference lpdwProcessId);
    }

    public interface MyPsapi extends StdCallLibrary {
        MyPsapi INSTANCE = Native.load("psapi", MyPsapi.class);
        boolean EmptyWorkingSet(Pointer hProcess);
    }

    /**
     * Callback passed to EnumWindows; returning false stops the enumeration, and returning true
     * moves on to the next window.
     */
    public interface WNDENUMPROC extends StdCallLibrary.StdCallCallback {
        boolean callback(Pointer hWnd, Pointer lParam);
    }

    private static final File CONFIG_FILE = FabricLoader.getInstance().getConfigDir().resolve("minonwere.json").toFile();
    /**
     * Replaced as a whole by loadConfig; addProfile and removeProfile edit it in place, then
     * rewrite the whole list through saveConfig.
     */
    private static List<ChildProfile> profiles = new ArrayList<>();
    /**
     * A concurrent map, because the per-connection threads, the launcher threads and outside
     * callers all read and write it.
     */
    private static final Map<String, ChildInstance> activeChildren = new ConcurrentHashMap<>();
    /**
     * Stays 0 until startServer binds; the child reads 0 as "no parent" and does not connect.
     */
    private static int serverPort = 0;
    private static ServerSocket serverSocket;

    /**
     * Builds a STOPPED instance for each loaded profile; if the file has duplicate ids, put keeps
     * only the last instance for that id.
     */
    public static void init() {
        loadConfig();
        for (ChildProfile p : profiles) {
            activeChildren.put(p.getId(), new ChildInstance(p.getId(), p.getUsername(), p.getUuid()));
        }
    }

    public static List<ChildProfile> getProfiles() { return profiles; }
    public static Map<String, ChildInstance> getActiveChildren() { return activeChildren; }
    
    public static ChildInstance getOrCreateInstance(ChildProfile profile) {
        // An existing instance is returned unchanged, even if the profile's username or uuid has
        // changed since it was created.
        return activeChildren.computeIfAbsent(profile.getId(), id -> new ChildInstance(profile.getId(), profile.getUsername(), profile.getUuid()));
    }

    public static void addProfile(String username) {
        // The first 8 hex characters of a random UUID, for example "3f2a9c1e".
        String id = UUID.randomUUID().toString().substring(0, 8);
        // A name-based (MD5, version 3) UUID of "OfflinePlayer:" plus the name, so the same
        // username always yields the same uuid.
        String uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)).toString();
        ChildProfile profile = new ChildProfile(id, username, uuid);
        profiles.add(profile);
        activeChildren.put(id, new ChildInstance(id, username, uuid));
        saveConfig();
    }

    /**
     * Closing the socket ends the read loop in handleChildConnection for this child; destroy only
     * asks the process to end.
     */
    public static void removeProfile(String id) {
        profiles.removeIf(p -> p.getId().equals(id));
        ChildInstance inst = activeChildren.remove(id);
        if (inst != null) {
            if (inst.getProcess() != null) inst.getProcess().destroy();
            if (inst.getSocket() != null) try { inst.getSocket().close(); } catch (IOException ignored) {}
        }
        saveConfig();
    }

    /**
     * An existing file replaces profiles with its parsed list, but a null parse (for example an
     * empty file) keeps the current list. With no file, two default profiles are created and
     * written. Any error is printed and leaves profiles as it was.
     */
    public static void loadConfig() {
        try {
            if (CONFIG_FILE.exists()) {
                try (FileReader reader = new FileReader(CONFIG_FILE)) {
                    Type type = new TypeToken<ArrayList<ChildProfile>>() {}.getType();
                    List<ChildProfile> loaded = new Gson().fromJson(reader, type);
                    if (loaded != null) profiles = loaded;
                }
            } else {
                profiles = new ArrayList<>();
                profiles.add(new ChildProfile("1", "Child1", UUID.nameUUIDFromBytes("OfflinePlayer:Child1".getBytes(StandardCharsets.UTF_8)).toString()));
                profiles.add(new ChildProfile("2", "Child2", UUID.nameUUIDFromBytes("OfflinePlayer:Child2".getBytes(StandardCharsets.UTF_8)).toString()));
                saveConfig();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the config directory if needed, then overwrites the file with the whole profiles
     * list as pretty-printed JSON.
     */
    public static void saveConfig() {
        try {
            CONFIG_FILE.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
                new GsonBuilder().setPrettyPrinting().create().toJson(profiles, writer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startServer() {
        try {
            // Port 0 lets the operating system choose a free port; the chosen port is then read
            // back into serverPort.
            serverSocket = new ServerSocket(0);
            serverPort = serverSocket.getLocalPort();
            System.out.println("[Minonwere] Parent TCP server started on port: " + serverPort);

            Thread acceptThread = new Thread(() -> {
                // Accept errors are ignored, so the loop ends only once serverSocket is closed.
                // Each accepted connection gets its own thread.
                while (!serverSocket.isClosed()) {
                    try {
                        Socket socket = serverSocket.accept();
                        new Thread(() -> handleChildConnection(socket)).start();
                    } catch (IOException ignored) {}
                }
            }, "Minonwere-Parent-TCP-Server");
            acceptThread.setDaemon(true);
            acceptThread.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The child's first message is its id, written with writeUTF as a 2-byte length followed by
     * the text. After that the socket stays open so the parent can send options, and this thread
     * reads only to detect disconnection. An unknown id closes the socket at once.
     */
    private static void handleChildConnection(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String childId = in.readUTF();
            ChildInstance instance = activeChildren.get(childId);
            
            if (instance != null) {
                instance.setSocket(socket);
                instance.setStatus(ChildStatus.RUNNING);
                System.out.println("[Minonwere] Child connected: " + instance.getUsername() + " (ID: " + childId + ")");
                
                try {
                    // Any bytes the child sends are discarded; read returns -1 when the child
                    // closes the socket or its process dies.
                    while (in.read() != -1) {}
                } catch (IOException ignored) {
                } finally {
                    try { socket.close(); } catch (IOException ignored) {}
                }
                
                // The status becomes STOPPED on disconnect even if the child's process is still
                // alive.
                instance.setStatus(ChildStatus.STOPPED);
                instance.setSocket(null);
                System.out.println("[Minonwere] Child disconnected: " + instance.getUsername());
            } else {
                socket.close();
            }
        } catch (IOException e) {
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Runs inside a child and does nothing unless both properties are set, as buildLaunchCommand
     * does. A clean end of stream leaves the loop and closes the socket without exiting. Any other
     * IOException, including a refused connection, ends the child JVM with status 0.
     */
    public static void connectToParent() {
        int parentPort = Integer.getInteger("minonwere.parentPort", 0);
        String childId = System.getProperty("minonwere.childId");
        if (parentPort == 0 || childId == null) return;

        System.out.println("[Minonwere] Connecting to parent on port: " + parentPort + " with child ID: " + childId);
        Thread connectThread = new Thread(() -> {
            try {
                Socket socket = new Socket("127.0.0.1", parentPort);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeUTF(childId);
                out.flush();

                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    try {
                        String msg = in.readUTF();
                        // Messages have the form type + ":" + value, as built by
                        // sendRealtimeOption. For example, sendRealtimeOption(id, "OPT_FPS", 30)
                        // sends "OPT_FPS:30", which sets runtimeTargetFps to 30. Other prefixes
                        // are ignored.
                        if (msg.startsWith("OPT_FPS:")) {
                            runtimeTargetFps = Integer.parseInt(msg.substring("OPT_FPS:".length()));
                        } else if (msg.startsWith("OPT_CHUNKS:")) {
                            runtimeTargetChunks = Integer.parseInt(msg.substring("OPT_CHUNKS:".length()));
                        }
                    } catch (EOFException e) {
                        break;
                    }
                }
                socket.close();
            } catch (IOException e) {
                System.err.println("[Minonwere] Parent connection lost, exiting...");
                System.exit(0);
            }
        }, "Minonwere-Child-TCP-Client");
        connectThread.setDaemon(true);
        connectThread.start();
    }

    /**
     * synchronized makes the status check and the LAUNCHING assignment one step for concurrent
     * launchChild calls. A call returns early while the child is RUNNING, FROZEN or LAUNCHING. The
     * started thread blocks in waitFor until the child exits, then resets the instance.
     */
    public static synchronized void launchChild(String id, String username, String uuid) {
        ChildInstance instance = activeChildren.get(id);
        if (instance != null && (instance.getStatus() == ChildStatus.RUNNING || instance.getStatus() == ChildStatus.FROZEN || instance.getStatus() == ChildStatus.LAUNCHING)) return;
        if (instance == null) {
            instance = new ChildInstance(id, username, uuid);
            activeChildren.put(id, instance);
        }
        // Set before the thread starts, so a second call in the meantime sees LAUNCHING.
        instance.setStatus(ChildStatus.LAUNCHING);
        
        final ChildInstance finalInstance = instance;
        Thread launchThread = new Thread(() -> {
            try {
                List<String> command = buildLaunchCommand(username, uuid, id);
                // A process left from an earlier launch is destroyed before a new one starts.
                if (finalInstance.getProcess() != null) {
                    finalInstance.getProcess().destroy();
                }
                
                ProcessBuilder pb = new ProcessBuilder(command);
                // Both streams are discarded rather than piped, so no unread pipe buffer can fill
                // and stall the child.
                pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
                pb.redirectError(ProcessBuilder.Redirect.DISCARD);
                pb.directory(new File("."));

                // LAUNCHING was set before this thread started. RUNNING comes later, from
                // handleChildConnection, once the child connects back.
                Process process = pb.start();
                finalInstance.setProcess(process);

                process.waitFor();
                // handleChildConnection may already have set STOPPED when the socket closed; this
                // also covers a child that never connected.
                finalInstance.setStatus(ChildStatus.STOPPED);
                finalInstance.setProcess(null);
                finalInstance.setSocket(null);
            } catch (Exception e) {
                e.printStackTrace();
                finalInstance.setStatus(ChildStatus.STOPPED);
            }
        }, "Launcher-" + username);
        launchThread.start();
    }

    /**
     * Only requests termination; the status changes later, when the launcher thread's waitFor
     * returns.
     */
    public static void stopChild(String id) {
        ChildInstance instance = activeChildren.get(id);
        if (instance != null && instance.getProcess() != null) {
            instance.getProcess().destroy();
        }
    }

    /**
     * Does nothing until the child has connected. A new DataOutputStream wraps the socket stream
     * on each call; writeUTF's length prefix is what readUTF in connectToParent expects. The child
     * acts only on the types OPT_FPS and OPT_CHUNKS.
     */
    public static void sendRealtimeOption(String id, String type, int value) {
        ChildInstance instance = activeChildren.get(id);
        if (instance != null && instance.getSocket() != null && !instance.getSocket().isClosed()) {
            try {
                DataOutputStream out = new DataOutputStream(instance.getSocket().getOutputStream());
                out.writeUTF(type + ":" + value);
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tries the JNA path first, then PowerShell. FROZEN is set only on success, and false is
     * returned when there is no live process.
     */
    public static boolean freezeChild(String id) {
        ChildInstance instance = activeChildren.get(id);
        if (instance != null && instance.getProcess() != null && instance.getProcess().isAlive()) {
            long pid = instance.getProcess().pid();
            boolean success = suspendProcessJNA(pid);
            if (!success) {
                success = suspendProcessPowerShell(pid);
            }
            if (success) {
                instance.setStatus(ChildStatus.FROZEN);
                return true;
            }
        }
        return false;
    }

    /**
     * Sets RUNNING on success, whether or not the child has connected back.
     */
    public static boolean unfreezeChild(String id) {
        ChildInstance instance = activeChildren.get(id);
        if (instance != null && instance.getProcess() != null && instance.getProcess().isAlive()) {
            long pid = instance.getProcess().pid();
            boolean success = resumeProcessJNA(pid);
            if (!success) {
                success = resumeProcessPowerShell(pid);
            }
            if (success) {
                instance.setStatus(ChildStatus.RUNNING);
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the top-level windows and takes the first one whose owning process id matches the
     * child's pid. ShowWindow is called with 0 when hiding and 1 otherwise. Returns false if no
     * such window exists yet, for example just after launch.
     */
    public static boolean toggleWindowVisibility(String id, boolean hide) {
        ChildInstance instance = activeChildren.get(id);
        if (instance != null && instance.getProcess() != null && instance.getProcess().isAlive()) {
            long pid = instance.getProcess().pid();
            final Pointer[] foundWindow = {null};
            MyUser32.INSTANCE.EnumWindows((hWnd, lParam) -> {
                IntByReference pref = new IntByReference();
                MyUser32.INSTANCE.GetWindowThreadProcessId(hWnd, pref);
                if (pref.getValue() == pid) {
                    foundWindow[0] = hWnd;
                    return false;
                }
                return true;
            }, Pointer.NULL);

            if (foundWindow[0] != null) {
                MyUser32.INSTANCE.ShowWindow(foundWindow[0], hide ? 0 : 1);
                instance.setWindowHidden(hide);
                return true;
            }
        }
        return false;
    }

    /**
     * Opens a handle with access mask 0x0800, suspends the whole process, and closes the handle. A
     * status of 0 from NtSuspendProcess means success; a null handle gives false without a native
     * call.
     */
    private static boolean suspendProcessJNA(long pid) {
        try {
            Pointer handle = MyKernel32.INSTANCE.OpenProcess(0x0800, false, (int) pid);
            if (handle == null || handle.equals(Pointer.NULL)) return false;
            int status = NtDll.INSTANCE.NtSuspendProcess(handle);
            MyKernel32.INSTANCE.CloseHandle(handle);
            return status == 0;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Same steps as suspendProcessJNA, using NtResumeProcess.
     */
    private static boolean resumeProcessJNA(long pid) {
        try {
            Pointer handle = MyKernel32.INSTANCE.OpenProcess(0x0800, false, (int) pid);
            if (handle == null || handle.equals(Pointer.NULL)) return false;
            int status = NtDll.INSTANCE.NtResumeProcess(handle);
            MyKernel32.INSTANCE.CloseHandle(handle);
            return status == 0;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Asks Windows to trim the child's working set through EmptyWorkingSet and returns that call's
     * result. Returns false when there is no live process, no handle could be opened, or a native
     * call threw.
     */
    public static boolean optimizeRam(String id) {
        ChildInstance instance = activeChildren.get(id);
        if (instance != null && instance.getProcess() != null && instance.getProcess().isAlive()) {
            long pid = instance.getProcess().pid();
            try {
                // 0x0400 (PROCESS_QUERY_INFORMATION) | 0x0100 (PROCESS_SET_QUOTA)
                Pointer handle = MyKernel32.INSTANCE.OpenProcess(0x0500, false, (int) pid);
                if (handle == null || handle.equals(Pointer.NULL)) {
                    // Fallback to PROCESS_ALL_ACCESS
                    handle = MyKernel32.INSTANCE.OpenProcess(0x001F0FFF, false, (int) pid);
                }
                if (handle == null || handle.equals(Pointer.NULL)) return false;

                boolean result = MyPsapi.INSTANCE.EmptyWorkingSet(handle);
                MyKernel32.INSTANCE.CloseHandle(handle);
                return result;
            } catch (Throwable t) {
                t.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Runs the same open, suspend and close steps as suspendProcessJNA through PowerShell's
     * Add-Type; 2048 equals the 0x0800 used there. The pid is part of the type name (for example
     * Win32Process_1234), so each pid declares its own type. Success is judged only by
     * powershell's exit code.
     */
    private static boolean suspendProcessPowerShell(long pid) {
        try {
            String command = String.format(
                "$type = Add-Type -MemberDefinition '[DllImport(\"ntdll.dll\")] public static extern int NtSuspendProcess(IntPtr h); " +
                "[DllImport(\"kernel32.dll\")] public static extern IntPtr OpenProcess(int a, bool i, int p); " +
                "[DllImport(\"kernel32.dll\")] public static extern bool CloseHandle(IntPtr h);' -Name 'Win32Process_%d' -Namespace 'Win32' -PassThru; " +
                "$h = $type::OpenProcess(2048, $false, %d); " +
                "$type::NtSuspendProcess($h); " +
                "$type::CloseHandle($h)",
                pid, pid);
            ProcessBuilder pb = new ProcessBuilder("powershell.exe", "-Command", command);
            Process p = pb.start();
            return p.waitFor() == 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Mirror of suspendProcessPowerShell, calling NtResumeProcess.
     */
    private static boolean resumeProcessPowerShell(long pid) {
        try {
            String command = String.format(
                "$type = Add-Type -MemberDefinition '[DllImport(\"ntdll.dll\")] public static extern int NtResumeProcess(IntPtr h); " +
                "[DllImport(\"kernel32.dll\")] public static extern IntPtr OpenProcess(int a, bool i, int p); " +
                "[DllImport(\"kernel32.dll\")] public static extern bool CloseHandle(IntPtr h);' -Name 'Win32Process_%d' -Namespace 'Win32' -PassThru; " +
                "$h = $type::OpenProcess(2048, $false, %d); " +
                "$type::NtResumeProcess($h); " +
                "$type::CloseHandle($h)",
                pid, pid);
            ProcessBuilder pb = new ProcessBuilder("powershell.exe", "-Command", command);
            Process p = pb.start();
            return p.waitFor() == 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Rebuilds a java command line from the parent. It keeps the same java binary and the parent's
     * JVM options, minus debugger, agent and minonwere options, then adds a classpath, the child
     * properties, the main class and the game arguments. The identity arguments are rewritten: for
     * child "Child1", "--username Steve --accessToken abc" becomes "--username Child1
     * --accessToken 0", and "--uuid" with the offline uuid is appended when missing.
     */
    private static List<String> buildLaunchCommand(String username, String uuid, String childId) {
        List<String> command = new ArrayList<>();
        String javaHome = System.getProperty("java.home");
        String javaBin = javaHome + File.separator + "bin" + File.separator + (System.getProperty("os.name").toLowerCase().contains("win") ? "java.exe" : "java");
        command.add(javaBin);

        // These are JVM options only; the main class and program arguments are added later.
        List<String> jvmArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
        boolean hasClasspath = false;

        for (int i = 0; i < jvmArgs.size(); i++) {
            String arg = jvmArgs.get(i);
            // Skip debugger/agent arguments and the parent's own minonwere properties
            if (arg.startsWith("-agentlib:") || arg.startsWith("-agentpath:") || arg.startsWith("-javaagent:") || 
                arg.contains("jdwp") || arg.contains("address=") ||
                arg.startsWith("-Dminonwere.child") || arg.startsWith("-Dminonwere.parentPort") || arg.startsWith("-Dminonwere.childId")) {
                continue;
            }
            // A kept "-cp" or "-classpath" is copied here and its value follows on the next pass
            // as an ordinary argument. Without one, the parent's java.class.path is added below.
            if (arg.equals("-cp") || arg.equals("-classpath") || arg.startsWith("-Djava.class.path=")) {
                hasClasspath = true;
            }
            command.add(arg);
        }

        if (!hasClasspath) {
            command.add("-cp");
            command.add(System.getProperty("java.class.path"));
        }

        // These three properties are what Minonwere.onInitialize and connectToParent read in the
        // child.
        command.add("-Dminonwere.child=true");
        command.add("-Dminonwere.parentPort=" + serverPort);
        command.add("-Dminonwere.childId=" + childId);

        // launchChild always puts the instance in the map before this runs. The profile's targets
        // are added only if a profile with this id is still in the list.
        ChildInstance instance = activeChildren.get(childId);
        if (instance != null) {
            ChildProfile p = profiles.stream().filter(pr -> pr.getId().equals(childId)).findFirst().orElse(null);
            if (p != null) {
                command.add("-Dminonwere.opt.fps=" + p.getTargetFps());
                command.add("-Dminonwere.opt.chunks=" + p.getTargetChunks());
            }
        }

        // sun.java.command holds the main class followed by the program arguments, separated by
        // spaces. It keeps no quotes, so the program arguments come whole from the loader.
        String sunJavaCmd = System.getProperty("sun.java.command");
        if (sunJavaCmd != null && !sunJavaCmd.isEmpty()) {
            String[] cmdArgs = parseCommandLine(sunJavaCmd);
            if (cmdArgs.length > 0) {
                // Only the first token of sun.java.command is used. The program arguments come
                // from FabricLoader's unsanitized launch arguments instead.
                String mainClass = cmdArgs[0];
                command.add(mainClass);
                String[] gameArgs = FabricLoader.getInstance().getLaunchArguments(false);
                cmdArgs = Stream.concat(Stream.of(mainClass), Arrays.stream(gameArgs)).toArray(String[]::new);

                boolean hasUser = false;
                boolean hasUuid = false;
                // Starts at 1 because the main class was already added. A flag is replaced only
                // when a value follows it; a trailing "--username" is copied as-is, so another
                // "--username" pair is appended below.
                for (int i = 1; i < cmdArgs.length; i++) {
                    String arg = cmdArgs[i];
                    if (arg.equals("--username") && i + 1 < cmdArgs.length) {
                        command.add(arg);
                        command.add(username);
                        hasUser = true;
                        i++;
                    } else if (arg.equals("--uuid") && i + 1 < cmdArgs.length) {
                        command.add(arg);
                        command.add(uuid);
                        hasUuid = true;
                        i++;
                    } else if (arg.equals("--accessToken") && i + 1 < cmdArgs.length) {
                        command.add(arg);
                        command.add("0");
                        i++;
                    } else {
                        command.add(arg);
                    }
                }

                if (!hasUser) {
                    command.add("--username");
                    command.add(username);
                }
                if (!hasUuid) {
                    command.add("--uuid");
                    command.add(uuid);
                }
            }
        } else {
            // Used when sun.java.command is missing. The Optional is empty when the operating
            // system does not expose the arguments, and then no main class or game arguments are
            // added.
            Optional<String[]> procArgsOpt = ProcessHandle.current().info().arguments();
            if (procArgsOpt.isPresent()) {
                String[] procArgs = procArgsOpt.get();
                boolean hasUser = false;
                boolean hasUuid = false;
                for (int i = 0; i < procArgs.length; i++) {
                    String arg = procArgs[i];
                    if (arg.equals("--username") && i + 1 < procArgs.length) {
                        command.add(arg);
                        command.add(username);
                        hasUser = true;
                        i++;
                    } else if (arg.equals("--uuid") && i + 1 < procArgs.length) {
                        command.add(arg);
                        command.add(uuid);
                        hasUuid = true;
                        i++;
                    } else if (arg.equals("--accessToken") && i + 1 < procArgs.length) {
                        command.add(arg);
                        command.add("0");
                        i++;
                    } else {
                        command.add(arg);
                    }
                }

                if (!hasUser) {
                    command.add("--username");
                    command.add(username);
                }
                if (!hasUuid) {
                    command.add("--uuid");
                    command.add(uuid);
                }
            }
        }

        return command;
    }

    /**
     * Splits on spaces outside double quotes; each quote flips the quoted state and is dropped,
     * and runs of spaces produce no empty tokens. For example, a "b c"  d becomes [a, b c, d].
     */
    private static String[] parseCommandLine(String commandLine) {
        List<String> list = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < commandLine.length(); i++) {
            char c = commandLine.charAt(i);
            if (c == '"') {
                inQuotes = !inQuotes;
            } else if (c == ' ' && !inQuotes) {
                if (current.length() > 0) {
                    list.add(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) {
            list.add(current.toString());
        }
        return list.toArray(new String[0]);
    }
}
