/*
 * Shared base for connectors: holds the listeners, the connected flag, the last-activity time and
 * configuration, and pairs responses with the requests waiting for them. sendMessageSync registers
 * a message in syncHash under its sequence number and waits on it. receivePDU looks a response up
 * by that number, copies its status into the waiting message and wakes it. Responses with no
 * waiter go to the response listener. Other PDUs go to the message listener, and failures there
 * are answered through sendResponse with an error status. init reads the default SME address and
 * the status codes that createStatusClass treats as temporary.
 */
package ru.selrovan.smpp;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

public abstract class AbstractConnector implements Connector {
	private static Category logger =Category.getInstance(AbstractConnector.class);

	protected ConnectorThread connectorThread=null;

	protected boolean connected=false;
	/**
	 * Maps an Integer sequence number to the message waiting for its response. Sending plus
	 * registering and the lookup plus removal both run under sendSyncLock, so a response cannot be
	 * looked up before its message is registered.
	 */
	protected Map syncHash = Collections.synchronizedMap(new HashMap());

	protected MessageListener messageListener;
	protected ResponseListener responseListener;
	protected ConnectedListener connectedListener;
	protected DisconnectedListener disconnectedListener;
	protected int connectionId;
	protected long lastActivity = System.currentTimeMillis();

	/**
	* $Config Parameters$
	*/
	protected boolean defaultDCSLatin1 = false;
	/**
	* $Config Parameters$
	*/
	protected boolean latin1Supported = false;
	/**
	* $Config Parameters$
	*/
	protected boolean useMessagePayloadInSubmitSM = false;
	/**
	* $Config Parameters$
	*/
	protected boolean transitMode = false;
	/**
	* $Config Parameters$
	*/
	protected String defaultSmeAddress = null;

	String name;
	private Object sendSyncLock = new Object();
	/**
	 * Integer status codes read from the tempErrorCodes property.
	 */
	private HashSet tempCodes = new HashSet();

	public void init(Properties cfg, String prefix) throws SMPPException {
		defaultSmeAddress = cfg.getProperty(prefix+".defaultSmeAddress");
		// ton=1, npi=1 address is stored in "+" form
		if (defaultSmeAddress != null && defaultSmeAddress.startsWith(".1.1.")) defaultSmeAddress ="+"+defaultSmeAddress.substring(5);
		String tempcodes = cfg.getProperty(prefix+".tempErrorCodes");
		if (tempcodes != null) {
			// Codes may be split by commas, spaces or semicolons; a non-integer token is logged
			// and skipped, so "5, x;8" yields {5, 8}.
			StringTokenizer stk = new StringTokenizer(tempcodes, ", ;");
			while (stk.hasMoreTokens()) {
				String s = stk.nextToken();
				try {
					Integer code =Integer.valueOf(s);
					tempCodes.add(code);
				}
				catch (NumberFormatException e) {
					logger.warn("Integer value wanted in temp error code: "+s);
				}
			}
		}
	}

	// 0 - success, 1 - temporary error, 2 - permanent error
	protected int createStatusClass(int status) {
		// Example: with tempErrorCodes set to "20", status 0 is no error, 20 is temporary and 99
		// is permanent.
		int statusClass;
		if (status == 0)
			statusClass = PDU.STATUS_CLASS_NO_ERROR;
		else if (tempCodes.contains(new Integer(status)))
			statusClass = PDU.STATUS_CLASS_TEMP_ERROR;
		else
			statusClass = PDU.STATUS_CLASS_PERM_ERROR;
		return statusClass;
	}

	public void sendMessageSync(Message msg, long timeout) throws SMPPException, SMPPUserException, SMPPNotConnectedException, SMPPTimeoutException {

		if (!isConnected()) throw new SMPPNotConnectedException();

		// Timeouts below 1000 ms are rejected before anything is sent.
		if (timeout<1000) throw new SMPPException("timeout should be greater then 1000 ms");

		try {
			// Holding msg's monitor while sending means receivePDU cannot notify until wait
			// releases it, so the wake-up cannot be lost.
			synchronized(msg) {				/* ожидаем нотифи, поэтому лочим на msg */
				Integer key = null;
				synchronized(sendSyncLock) {			/* смотрим безопасность hush'а */
					msg.setStatus(0);	/* признак того, что сообщение в синхронном хэше и статус не изменился */
					sendMessage(msg);	/* отсылка */
					key = new Integer(msg.getSequenceNumber());
					syncHash.put(key, msg);		/* в хэш */
				}
				try {				/* ожидаем нотифи или тайм-аута */
					msg.wait(timeout);
					// Zero covers both a successful response and a timeout, which the key check
					// below tells apart.
					if (msg.getStatus()!=0) throw new SMPPUserException(msg.getStatus(),"submit failed: response not ok");
				}
				catch(InterruptedException e) {
					throw new SMPPException("sendMessageSync interrupted");
				}
				// receivePDU removes the key when it answers, so a key still present means no
				// response arrived in time.
				if (syncHash.containsKey(key)) throw new SMPPTimeoutException("Send async timed out in "+timeout+" msecs");
			}
		}
		finally {
			// Runs on every exit, so a response that arrives after a timeout finds no waiter and
			// goes to the response listener.
			syncHash.remove(new Integer(msg.getSequenceNumber()));
		}

	}

	public void receivePDU(PDU pdu) {
		if (pdu.isResponse()) {
			Integer key = new Integer(pdu.getSequenceNumber());
			PDU wpdu;
			synchronized(sendSyncLock) {	/* Безопасность SYNC hash */
				wpdu = (PDU)syncHash.get(key);
				syncHash.remove(key);
			}
			// The waiter receives the response's status and status class, and notifyAll wakes the
			// thread blocked in sendMessageSync.
			if (wpdu!=null)	synchronized(wpdu) { /* Получен ответ, его нужно разбудить */
				wpdu.setStatus(pdu.getStatus());
				wpdu.setStatusClass(pdu.getStatusClass());
				wpdu.notifyAll();
				if (logger.isDebugEnabled())
					logger.debug("RESP rcvd: conn="+getName()+":"+getConnectionId()+" sn="+wpdu.getSequenceNumber()+" status="+wpdu.getStatus()+" cstatus="+wpdu.getStatusClass());
			}
			else {	/* уведомляем ответом _только_ если wpdu не было */
				if (responseListener!=null) try { responseListener.handleResponse(pdu); } catch(Throwable e) {
					logger.error("Can't process response type="+pdu.getType()+" seq="+pdu.getSequenceNumber(), e);
				}
			}
		}
		else {
			try {
				// An SMPPUserException supplies the reply status; a PDU of the wrong class, or any
				// other failure, is answered with status 8.
				messageListener.handleMessage((Message)pdu);
			}
			catch (SMPPUserException e) {
				pdu.setStatus(e.getErrorCode());
				try { sendResponse(pdu); } catch(Throwable ex) { logger.error("Can't send error response to sc", ex); }
			}
			catch (ClassCastException e) {
				logger.error("Invalid class for pdu type="+pdu.getType()+" seq="+pdu.getSequenceNumber()+" class="+pdu.getClass().getName());
				pdu.setStatus(8);
				try { sendResponse(pdu); } catch(Throwable ex) { logger.error("Can't send error response to sc", ex); }
			}
			catch (Throwable e) {
				logger.error("Can't process message type="+pdu.getType()+" seq="+pdu.getSequenceNumber(), e);
				pdu.setStatus(8);
				try { sendResponse(pdu); } catch(Throwable ex) { logger.error("Can't send error response to sc", ex); }
			}
		}
	}


	public void setMessageListener(MessageListener listener) {
		messageListener = listener;
	}

	public void setResponseListener(ResponseListener listener) {
		responseListener = listener;
	}

	public void setDisconnectedListener(DisconnectedListener listener) {
		disconnectedListener = listener;
	}

	public void setConnectedListener(ConnectedListener listener) {
		connectedListener = listener;
	}

	/**
	 * Synchronized so that a flag written by setConnected on one thread is seen on others.
	 */
	public synchronized boolean isConnected() { return connected; }

	protected synchronized void setConnected(boolean connected) {
		this.connected=connected;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public void setConnectionId(int connectionId) { this.connectionId = connectionId; }
	public int getConnectionId() { return connectionId; }

	public long getLastActivity() { return lastActivity; }
	public void markActivity() { lastActivity = System.currentTimeMillis(); }

	public boolean defaultDCSIsLatin1() {
		return defaultDCSLatin1;
	}

	public boolean isLatin1Supported() {
		return latin1Supported;
	}

	public boolean isUseMessagePayloadInSubmitSM() {
		return useMessagePayloadInSubmitSM;
	}

	public String getDefaultSmeAddress() {
		return defaultSmeAddress;
	}

	public void setConnectorThread(ConnectorThread thread) {
		connectorThread=thread;
	}

	public ConnectorThread getConnectorThread() {
		return connectorThread;
	}
}
