import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class Writer extends Thread {
    Socket socket;
    boolean started = false;
    Object monitor = new Object();
    byte[] block = new byte[1024];

    public Writer(String name, Socket socket) {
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
        OutputStream outputStream = null;
        try {
            while (started) {
                try {
                    if (outputStream == null) {
                        outputStream = socket.getOutputStream();
                    }
                    outputStream.write(block);
                    outputStream.flush();
                    System.out.println(System.currentTimeMillis() + " " + getName() + " WRITTEN. " + block.length);
                    synchronized (monitor) {
                        monitor.wait(1000);
                    }
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                    e.printStackTrace(System.err);
                    started = false;
                } catch (InterruptedException e) {
                    started = false;
                }
            }
        } finally {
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
