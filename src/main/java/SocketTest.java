/*
 * Sets up a loopback test. A server thread on port 54321 pairs the first two accepted connections
 * with a Writer and then a Reader, while main opens two client sockets and attaches the opposite
 * role to each. The first accepted socket gets no-delay and a Writer, the second a 4096-byte
 * receive buffer and a Reader; later connections are accepted but given nothing. The server loop
 * never ends and swallows any exception.
 */
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketTest extends Thread {
    ServerSocket serverSocket;

    public SocketTest(int port) {
        try {
            // If binding fails, the error is printed, start() is skipped and serverSocket stays
            // null.
            serverSocket = new ServerSocket(port);
            System.out.println("Server listening on port " + port + ".");
            start();
        } catch (IOException e) {
            System.out.println(e.getMessage());
            e.printStackTrace(System.err);
        }
    }

    public void run() {
        Socket client;
        // Counts roles handed out: 0 means a Writer is next, 1 a Reader, and 2 means none.
        int started = 0;
        while (true) {
            try {
                System.out.println("Waiting for connections.");
                client = serverSocket.accept();
                System.out.println("Accepted a connection from: "
                        + client.getInetAddress());
                switch (started) {
                    case 0:
                        client.setTcpNoDelay(true);
                        new Writer("SW", client).startThread();
                        started = 1;
                        break;
                    case 1:
                        client.setReceiveBufferSize(4096);
                        new Reader("SR", client).startThread();
                        started = 2;
                        break;
                    default:
                }
            } catch (Exception e) {
            }
        }
    }

    public static void main(String[] args) {
        try {
            Socket socket;
            // The constructor binds before returning, so the connects below find a listener; in
            // accept order, client CR pairs with SW and CW with SR.
            new SocketTest(54321);
            socket = new Socket("127.0.0.1", 54321);
            socket.setReceiveBufferSize(4096);
            new Reader("CR", socket).startThread();
            socket = new Socket("127.0.0.1", 54321);
            socket.setTcpNoDelay(true);
            new Writer("CW", socket).startThread();
        } catch (IOException e) {
            System.out.println(e.getMessage());
            e.printStackTrace(System.err);
        }
    }
}
