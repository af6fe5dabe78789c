/*
 * Repeatedly writes a 1024-octet block to the socket, pausing up to a second between writes. It
 * stops when started turns false, when a write fails or when the wait is interrupted, and closes
 * the output stream on the way out.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Reader's counterpart: writes a block to its socket, then waits a second,
 * until stopped.
 */
public class Writer extends Reader {
    /**
     * A new byte array starts zeroed, so each write sends 1024 zero octets.
     */
    byte[] block = new byte[1024];

    public Writer(String name, Socket socket) {
        super(name, socket);
    }

    public void run() {
        OutputStream outputStream = null;
        try {
            while (started) {
                try {
                    // The stream is fetched on the first pass and reused for every later write.
                    if (outputStream == null) {
                        outputStream = socket.getOutputStream();
                    }
                    outputStream.write(block);
                    outputStream.flush();
                    System.out.println(System.currentTimeMillis() + " " + getName() + " WRITTEN. " + block.length);
                    // Waiting on monitor rather than sleeping lets a notify on monitor cut the
                    // one-second pause short.
                    synchronized (monitor) {
                        monitor.wait(1000);
                    }
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                    e.printStackTrace(System.err);
                    // A write failure or an interrupt clears started, so the loop ends instead of
                    // retrying.
                    started = false;
                } catch (InterruptedException e) {
                    started = false;
                }
            }
        } finally {
            // Closing a socket's output stream also closes the socket.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                    e.printStackTrace(System.err);
                }
            }
        }
    }
}
