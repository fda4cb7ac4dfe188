/*
 * Runs the real proxy as a child JVM against a disposable copy of its home. A Home is made by
 * copying the shipped home and patching its port, and launch builds the java command line and logs
 * each process to a file in that home. run, runClass and start share launch: run and runClass wait
 * for the process to end, while start polls the port and returns a Running whose stop or close
 * ends the process. HOMES is shared between home() and the JVM shutdown hook that deletes every
 * home.
 */
package com.soldetix.muse.proxy;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Test harness of the proxy module. The proxy calls System.exit and persists its state in a
 * shutdown hook, so it runs in a child JVM with the test classpath.
 * <ul>
 * <li>{@link #home()} copies the shipped MUSE_HOME (015_proxy/src/main/home) into a temporary
 * directory (removed when the test JVM ends) and sets PORT to a free loopback port there
 * ({@link Home#port}).</li>
 * <li>{@link Home#set(String, String, String)} replaces a text in a file of that home, e.g. a
 * setting of proxy/MuseProxy.xml.</li>
 * <li>{@link Home#start(String...)} hands in the test's own licence result
 * (util.serial.TestLicence, through the package-visible MuseProxySerialFactory seam), runs the
 * real MuseProxy.main with the given arguments and waits until PORT accepts connections;
 * {@link Running#stop()} ends it like a user's Ctrl-C (the shutdown hook runs).</li>
 * <li>{@link Home#run(boolean, String...)} runs a class to its end (MuseProxy, or
 * MuseProxyShutdown) and returns its exit code and output, licensed or not.</li>
 * <li>{@link #exchange(int, String)} sends a raw HTTP request to a port and returns the whole
 * answer (send "Connection: close").</li>
 * </ul>
 */
public class ProxyTestSupport {

    /**
     * Every home made so far. Writes go through the synchronized block in home(), and the shutdown
     * hook walks the list at JVM exit.
     */
    private static final List<Path> HOMES = new ArrayList<Path>();

    static {
        // the temporary homes are removed when the test JVM ends
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (Path home : HOMES) {
                try (Stream<Path> paths = Files.walk(home)) {
                    // Reverse order puts children before their parents, so each directory is
                    // already empty when File.delete reaches it. Failed deletes are ignored.
                    paths.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                } catch (IOException e) {
                }
            }
        }));
    }

    /**
     * A free port on 127.0.0.1.
     */
    public static int freePort() throws IOException {
        // Port 0 makes the system pick a free port. The socket is closed on return, so the number
        // is handed out unused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * A copy of the shipped MUSE_HOME with PORT set to a free port.
     */
    public static Home home() throws IOException {
        // Resolved against the working directory, one level up and then into 015_proxy, so tests
        // must run from a sibling module directory.
        Path source = Paths.get("..", "015_proxy", "src", "main", "home").toAbsolutePath().normalize();
        Path target = Files.createTempDirectory("musehome");
        synchronized (HOMES) {
            HOMES.add(target);
        }
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Relativize and resolve through a string, so the copy lands at the same relative
                // place under target.
                Path copy = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Home home = new Home(target, freePort());
        // The shipped MuseProxy.xml holds the port 9797 between tags. It is replaced with the free
        // port, and set throws if that text is missing.
        home.set("proxy/MuseProxy.xml", ">9797<", ">" + home.port + "<");
        return home;
    }

    /**
     * Writes the request to 127.0.0.1:port and reads the answer until the connection closes.
     */
    public static String exchange(int port, String request) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(30000);
            socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            socket.getOutputStream().flush();
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * The exit code and the standard output and error of a finished run.
     */
    public static class Result {
        public final int exitCode;
        public final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    /**
     * A temporary MUSE_HOME.
     */
    public static class Home {
        public final Path dir;
        public final int port;
        /** Options added to the java command, e.g. a -D system property of the proxy JVM. */
        public final List<String> jvmOptions = new ArrayList<String>();
        private final java.util.Map<Process, File> logs = new java.util.HashMap<Process, File>();

        Home(Path dir, int port) {
            this.dir = dir;
            this.port = port;
        }

        public Path file(String relative) {
            return dir.resolve(relative);
        }

        /**
         * Replaces the first occurrence of from by to in the file.
         */
        public Home set(String relative, String from, String to) throws IOException {
            Path path = file(relative);
            String text = Files.readString(path, StandardCharsets.UTF_8);
            // A missing text fails loudly, so a changed shipped file cannot leave a setting
            // silently unpatched.
            if (!text.contains(from)) {
                throw new IllegalArgumentException(from + " not found in " + path);
            }
            // quote and quoteReplacement make both texts literal, so a $ or a backslash in to is
            // written as is and not read as a group reference.
            Files.writeString(path, text.replaceFirst(java.util.regex.Pattern.quote(from), java.util.regex.Matcher.quoteReplacement(to)), StandardCharsets.UTF_8);
            return this;
        }

        Process launch(String mainClass, String... args) throws IOException {
            List<String> command = new ArrayList<String>(Arrays.asList(
                    Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "--add-exports", "java.base/sun.security.provider=ALL-UNNAMED",
                    "-Dskip.java.check=true",
                    "-DMUSE_HOME=" + dir,
                    "-Djava.security.auth.login.config=" + file("proxy/jaas.config"),
                    "-cp", System.getProperty("java.class.path"),
                    mainClass));
            // The options are inserted just before -cp so they stay JVM options. With the fixed
            // list, -cp is at index 6, and the options go there, ahead of the classpath and the
            // main class.
            command.addAll(command.indexOf("-cp"), jvmOptions);
            command.addAll(Arrays.asList(args));
            // The log lives inside the home, so the shutdown hook deletes it too. Standard error
            // is merged into it.
            File log = Files.createTempFile(dir, "run", ".out").toFile();
            Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log).start();
            logs.put(process, log);
            return process;
        }

        /**
         * Runs the class (MuseProxy through the test licence when licensed) to its end.
         */
        public Result run(boolean licensed, String... args) throws Exception {
            // TestLicence is used as the main class for licensed runs; unlicensed runs start
            // MuseProxy directly.
            return runClass(licensed ? "com.soldetix.muse.proxy.util.serial.TestLicence" : "com.soldetix.muse.proxy.core.MuseProxy", args);
        }

        public Result runClass(String mainClass, String... args) throws Exception {
            Process process = launch(mainClass, args);
            // A run still alive after 120 seconds is killed and reported as an
            // IllegalStateException, not a Result.
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IllegalStateException(mainClass + " did not end");
            }
            return new Result(process.exitValue(), output(process));
        }

        /**
         * Starts the licensed proxy and waits until it listens on PORT.
         */
        public Running start(String... args) throws Exception {
            Process process = launch("com.soldetix.muse.proxy.util.serial.TestLicence", args);
            // The deadline is 120 seconds. Each round tries a 500 ms connect and then sleeps 200
            // ms, so at most about 170 rounds.
            long end = System.currentTimeMillis() + 120000;
            while (System.currentTimeMillis() < end) {
                // An early exit is reported at once with the process output, instead of waiting
                // out the deadline.
                if (!process.isAlive()) {
                    throw new IllegalStateException("The proxy ended: " + output(process));
                }
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
                    // The first connect that succeeds means the proxy listens. The probe socket is
                    // closed by the try before Running is returned.
                    return new Running(this, process);
                } catch (IOException e) {
                    Thread.sleep(200);
                }
            }
            process.destroyForcibly();
            throw new IllegalStateException("The proxy did not listen on " + port);
        }

        /**
         * What the process printed so far.
         */
        public String output(Process process) throws IOException {
            // Only processes launched by this Home have a log; for any other process the map gives
            // null.
            return Files.readString(logs.get(process).toPath(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A started proxy.
     */
    public static class Running implements AutoCloseable {
        public final Home home;
        public final Process process;

        Running(Home home, Process process) {
            this.home = home;
            this.process = process;
        }

        /**
         * Ends the proxy as a user's Ctrl-C does and waits for its shutdown hook.
         */
        public int stop() throws Exception {
            // destroy asks for a normal termination, which lets the JVM run its shutdown hooks.
            // Only after 60 seconds is the process killed forcibly.
            process.destroy();
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
            // Returns the exit code once the process has ended either way.
            return process.waitFor();
        }

        @Override
        public void close() throws Exception {
            // Only a live process is stopped, so closing after an explicit stop does nothing more.
            if (process.isAlive()) {
                stop();
            }
        }
    }
}
