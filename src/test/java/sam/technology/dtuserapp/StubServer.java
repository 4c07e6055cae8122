/*
 * Starts the Node stub server on a temporary copy of the seed data and waits for it to print "stub
 * ready". A daemon thread reads the merged stdout and stderr. Lines before that point are kept for
 * the error message, and later ones are echoed to stderr with "[stub]". stop() ends the process
 * and deletes the copy, so each start gets fresh data. The shutdown hook kills the process if
 * stop() is never called.
 */
package sam.technology.dtuserapp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the stub server (stubs/server/server.js) on a fresh copy of stubs/server/seed.json, for
 * tests and StartApp. Paths are relative to the project base dir, the working dir of surefire.
 */
public class StubServer {
    private static final File DIR = new File("stubs/server");
    private final Process process;
    private final Path data;

    private StubServer(Process process, Path data) {
        this.process = process;
        this.data = data;
    }

    public static StubServer start() throws IOException, InterruptedException {
        // Fails at once with the install command, before any process is started.
        if (!new File(DIR, "node_modules/socket.io").isDirectory())
            throw new IOException("stubs/server/node_modules is missing: run npm ci --prefix stubs/server");
        Path data = Files.createTempFile("stub-data", ".json");
        Files.copy(new File(DIR, "seed.json").toPath(), data, StandardCopyOption.REPLACE_EXISTING);
        Process process = new ProcessBuilder("node", new File(DIR, "server.js").getPath(), data.toString())
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        StringBuilder output = new StringBuilder();
        // An array, because the lambda cannot assign a local. It tells "stub ready" apart from the
        // end of the output, since both release the latch.
        boolean[] ready = new boolean[1];
        CountDownLatch started = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (started.getCount() == 0) {
                        System.err.println("[stub] " + line);
                        continue;
                    }
                    synchronized (output) {
                        output.append(line).append('\n');
                    }
                    if (line.equals("stub ready")) {
                        ready[0] = true;
                        started.countDown();
                    }
                }
            } catch (IOException ignored) {
            }
            // Reached at the end of the stream. A server that exits early wakes the waiting thread
            // at once instead of after 20 s, with ready still false.
            started.countDown();
        });
        reader.setDaemon(true);
        reader.start();
        if (!started.await(20, TimeUnit.SECONDS) || !ready[0]) {
            process.destroyForcibly();
            Files.deleteIfExists(data);
            // The reader thread may still be appending, so output is read under the same lock.
            synchronized (output) {
                throw new IOException("The stub server did not start:\n" + output);
            }
        }
        return new StubServer(process, data);
    }

    public void stop() {
        process.destroy();
        try {
            // Allows 10 s for a normal exit before killing the process.
            if (!process.waitFor(10, TimeUnit.SECONDS))
                process.destroyForcibly().waitFor();
            Files.deleteIfExists(data);
        } catch (InterruptedException e) {
            // On interrupt, the process is killed and the interrupt flag is restored. The
            // temporary data file is not deleted in this case.
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        } catch (IOException ignored) {
        }
    }
}
