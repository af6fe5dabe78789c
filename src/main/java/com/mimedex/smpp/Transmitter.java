package com.mimedex.smpp;

import com.mimedex.smpp.pdu.PDU;
import com.mimedex.smpp.pdu.ValueNotSetException;

import java.io.IOException;

public class Transmitter extends SmppObject
{
    /**
     * Stays null after the no-argument constructor.
     */
    private Connection connection = null;

    /**
     * Constructs a <code>Transmitter</code> with null connection.
     */
    protected Transmitter()
    {
    }

    public Transmitter(Connection connection)
    {
        this.connection = connection;
    }

    /**
     * Assigns a sequence number to the PDU and sends its data over the connection.
     */
    public void send(PDU pdu)
        throws ValueNotSetException, IOException {

        // The number is assigned before getData() so the bytes sent are taken after assignment;
        // each call assigns again.
        pdu.assignSequenceNumber();        
        connection.send(pdu.getData());
    }
}
