/*
 * Carries SMPP PDUs over a TCP socket. open connects to host and port. send writes a PDU's octets
 * under the object's lock. receive reads the 4-octet command_length, then the rest of that PDU,
 * and returns the whole PDU with its length at the front. Both send and receive throw IOException
 * before open or after close.
 */
package com.mimedex.smpp;

import com.mimedex.smpp.util.ByteBuffer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A Connection over a TCP socket.
 */
public class TCPIPConnection extends Connection
{
    /**
     * This caps command_length at 128 KiB, so a larger length is rejected before anything is
     * allocated.
     */
    private static final int MAX_PDU_LENGTH = 128 * 1024;

    private String host;
    private int port;
    private Socket socket = null;
    private DataInputStream in;
    private OutputStream out;

    public TCPIPConnection(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    public void open() throws IOException
    {
        socket = new Socket(host, port);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    private boolean isOpened()
    {
        return socket != null && !socket.isClosed();
    }

    /**
     * Callers and the session's Receiver thread both send, so the lock keeps one PDU's octets from
     * mixing into another's.
     */
    public synchronized void send(ByteBuffer data) throws IOException
    {
        if (!isOpened()) {
            throw new IOException("Connection to " + host + ':' + port + " is not opened");
        }
        out.write(data.getBuffer());
        out.flush();
    }

    public ByteBuffer receive(long timeout) throws IOException
    {
        if (!isOpened()) {
            throw new IOException("Connection to " + host + ':' + port + " is not opened");
        }
        // A timeout of 0 waits with no limit; a positive one makes a blocked read throw
        // SocketTimeoutException.
        socket.setSoTimeout((int)timeout);
        int length = in.readInt();
        // 16 octets is the header of four 4-octet fields; anything shorter, or longer than
        // MAX_PDU_LENGTH, is a framing error.
        if (length < 16 || length > MAX_PDU_LENGTH) {
            throw new IOException("Invalid PDU length " + length);
        }
        byte[] pdu = new byte[length];
        // The length is written back big-endian, so the buffer starts as the PDU did on the wire.
        // For example, 16 gives 00 00 00 10, and readFully then fills the other 12 octets.
        pdu[0] = (byte)(length >> 24);
        pdu[1] = (byte)(length >> 16);
        pdu[2] = (byte)(length >> 8);
        pdu[3] = (byte)length;
        in.readFully(pdu, 4, length - 4);
        return new ByteBuffer(pdu);
    }

    public void close() throws IOException
    {
        // Before open there is no socket, and nothing is done.
        if (socket != null) {
            socket.close();
        }
    }
}
