/*
 * Starts socat linking two raw ptys, one at node for the code and one at host for the test, and
 * polls until the links exist. write and read open the host end lazily, and close shuts the
 * streams, ends socat and deletes the links and the folder.
 */
package com.lanrolor.hcdpos.testing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A serial device played by the test: a socat pty pair, one end (node) for the code, the other
 * (host) for the test. Close it after the test.
 */
public class SerialDevice implements AutoCloseable {
    public final String node;
    private final File dir;
    private final File host;
    private final Process socat;
    private FileOutputStream out;
    private FileInputStream in;

    /** A pair in a temporary folder. */
    public SerialDevice() throws Exception {
        this(null);
    }

    /** A pair whose code end is linked at devNode (for example /dev/ttyUSB0) when given. */
    public SerialDevice(String devNode) throws Exception {
        dir = Files.createTempDirectory("serial").toFile();
        // With a devNode, socat places its link there, so that path must be writable; otherwise
        // the link goes inside the temporary folder.
        node = devNode != null ? devNode : new File(dir, "dev").getPath();
        host = new File(dir, "host");
        // raw with echo=0 passes bytes unchanged and does not echo a write back to its writer;
        // errors are merged into socat's output.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + node,
                "pty,raw,echo=0,link=" + host).redirectErrorStream(true).start();
        // Waits up to 100 × 20 ms = 2 s; only a missing node throws, and a missing host shows up
        // later, when it is opened.
        for (int i = 0; i < 100 && !(new File(node).exists() && host.exists()); i++) {
            Thread.sleep(20);
        }
        if (!new File(node).exists()) {
            throw new IOException("socat did not link " + node);
        }
    }

    /** Writes bytes from the device's end. */
    public void write(byte[] data) throws IOException {
        if (out == null) {
            out = new FileOutputStream(host);
        }
        out.write(data);
        out.flush();
    }

    /** Reads what the code wrote, waiting up to timeoutMs for count bytes. */
    public byte[] read(int count, long timeoutMs) throws Exception {
        if (in == null) {
            in = new FileInputStream(host);
        }
        byte[] data = new byte[count];
        int got = 0;
        long end = System.currentTimeMillis() + timeoutMs;
        // Checking available() before reading keeps a read from blocking past the timeout; on
        // timeout, the returned array holds only the bytes received so far.
        while (got < count && System.currentTimeMillis() < end) {
            if (in.available() > 0) {
                got += in.read(data, got, count - got);
            } else {
                Thread.sleep(10);
            }
        }
        return java.util.Arrays.copyOf(data, got);
    }

    @Override
    public void close() throws Exception {
        if (out != null) {
            out.close();
        }
        if (in != null) {
            in.close();
        }
        // waitFor lets socat exit before the links are deleted; the deletes cover any link socat
        // leaves behind.
        socat.destroy();
        socat.waitFor();
        new File(node).delete();
        host.delete();
        dir.delete();
    }
}
