/*
 * The library's example: an application that receives and sends short
 * messages through the Multiplexor configured in a properties file.
 *
 *   java -cp "target/classes:target/lib/*" example/SmeExample.java network.properties [DEST TEXT]
 *
 * It prints each message and response, answers each message, sends TEXT to
 * DEST when given, and runs until its input ends.
 */
import java.io.FileInputStream;
import java.util.Properties;

import ru.selrovan.smpp.ConnectedListener;
import ru.selrovan.smpp.Connector;
import ru.selrovan.smpp.Message;
import ru.selrovan.smpp.MessageListener;
import ru.selrovan.smpp.Multiplexor;
import ru.selrovan.smpp.PDU;
import ru.selrovan.smpp.ResponseListener;
import ru.selrovan.smpp.SMPPException;
import ru.selrovan.smpp.SubmitResponse;

public class SmeExample {

    public static void main(String[] args) throws Exception {
        Properties config = new Properties();
        // args[0] is the path of the properties file; DEST and TEXT, when given, are args[1] and
        // args[2].
        FileInputStream in = new FileInputStream(args[0]);
        config.load(in);
        in.close();

        final Multiplexor multiplexor = new Multiplexor();
        multiplexor.init(config, "smpp");
        multiplexor.setMessageListener(new MessageListener() {
            public boolean handleMessage(Message msg) {
                // A receipt is printed with the id of the message it reports on, and a plain
                // message is printed without one.
                System.out.println((msg.isReceipt() ? "RECEIPT id=" + msg.getReceiptedMessageId() + " " : "MESSAGE ") +
                        "from " + msg.getSourceAddress() + " to " + msg.getDestinationAddress() +
                        " on " + msg.getConnectionName() + ": " + msg.getMessageString());
                try {
                    // Every message, receipt or not, is answered; a failure to answer is only
                    // printed and the listener still returns true.
                    multiplexor.sendResponse(msg);
                } catch (SMPPException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        multiplexor.setResponseListener(new ResponseListener() {
            public void handleResponse(PDU pdu) {
                System.out.println("RESPONSE seq=" + pdu.getSequenceNumber() + " status=" + pdu.getStatus() +
                        (pdu instanceof SubmitResponse ? " message_id=" + ((SubmitResponse) pdu).getMessageId() : ""));
            }
        });
        // The main thread waits on this lock until the first connector reports it is connected.
        final Object connected = new Object();
        multiplexor.setConnectedListener(new ConnectedListener() {
            public void connectorConnected(Connector con) {
                System.out.println("CONNECTED " + con.getName());
                synchronized (connected) {
                    connected.notifyAll();
                }
            }
        });

        // Holding the lock across connect() means the listener's notifyAll, which needs the same
        // lock, can't run until wait() releases it, so a connection made on another thread during
        // connect() is not missed.
        synchronized (connected) {
            multiplexor.connect();
            // This returns on the first notification or after 30000 ms, and the code goes on
            // either way, connected or not.
            connected.wait(30000);
        }
        // A message is sent only when both DEST and TEXT are given.
        if (args.length > 2) {
            Message msg = new Message();
            // The source address is the default SME address of the connector that lookupConnector
            // returns for the destination.
            msg.setSourceAddress(multiplexor.lookupConnector(args[1]).getDefaultSmeAddress());
            msg.setDestinationAddress(args[1]);
            msg.setMessageString(args[2]);
            msg.setReceiptRequested(Message.RCPT_MC_FINAL_ALL);
            try {
                // This blocks up to 10000 ms for the outcome, which is then read back from the
                // message's sequence number and status.
                multiplexor.sendMessageSync(msg, 10000);
                System.out.println("SENT seq=" + msg.getSequenceNumber() + " status=" + msg.getStatus());
            } catch (SMPPException e) {
                System.out.println("NOT SENT: " + e);
            }
        }

        // read() returns -1 only at end of input, so the program runs until stdin is closed.
        while (System.in.read() != -1) {
            // runs until its input ends
        }
        multiplexor.shutdown();
        // System.exit ends the process even if threads started by the multiplexor are still
        // running.
        System.exit(0);
    }
}
