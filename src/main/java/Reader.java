/*
 * Runs a thread that keeps draining whatever bytes a socket has available, discarding them and
 * logging each read's size with a timestamp and the thread name. startThread sets the started flag
 * before start() so the run loop does not exit at once. stopThread clears the flag, wakes monitor
 * waiters and closes the socket, which ends the loop at its next check.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class Reader extends Thread {
    Socket socket;
    /**
     * Volatile so the running loop sees the false written by stopThread from another thread.
     */
    volatile boolean started = false;
    Object monitor = new Object();

    public Reader(String name, Socket socket) {
        super(name);
        this.socket = socket;
    }

    public void startThread() {
        started = true;
        start();
    }

    public void stopThread() {
        if (started) {
            started = false;
            synchronized (monitor) {
                monitor.notifyAll();
            }
            try {
                socket.close();
            } catch (IOException e) {
                System.out.println(e.getMessage());
                e.printStackTrace(System.err);
            }
        }
    }

    public void run() {
        InputStream inputStream = null;
        try {
            while (started) {
                try {
                    if (inputStream == null) {
                        inputStream = socket.getInputStream();
                    }
                    // available() does not block, so with no data the loop checks again at once;
                    // each buffer is sized to exactly the count reported.
                    int available = inputStream.available();
                    if (available > 0) {
                        byte[] buffer = new byte[available];
                        inputStream.read(buffer);
                        System.out.println(System.currentTimeMillis() + " " + getName() + " READED. " + available);
                    }
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                    e.printStackTrace(System.err);
                }
            }
        } finally {
            // Stays null if the loop ended before the first getInputStream call, for example when
            // stopThread ran first.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                    e.printStackTrace(System.err);
                }
            }
        }
    }
}
