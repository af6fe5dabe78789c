/*
 * Contract for one SMPP connection: setup with init and connect, shutdown, sending messages
 * synchronously or asynchronously, sending responses, and registering callbacks for incoming
 * messages, responses, disconnects and connects. A ConnectorThread drives it through isConnected,
 * getLastActivity, enquireLink, setConnectionId and connect to keep the link alive.
 */
package ru.selrovan.smpp;

import java.util.Properties;

/**
 * Interface for SMPP connectors.
 */

public interface Connector {

    /**
     * Интерфейс для отсылки сообщений и принятия сообщений из системы.
     */

    public void init(Properties config, String configBaseName) throws SMPPException;

    public void connect() throws SMPPException;

    public void shutdown() throws SMPPException;

    /**
     * Besides SMPPException, a timeout and a closed link surface as their own exception types, so
     * callers can tell them apart.
     */
    public void sendMessageSync(Message msg, long timeoutMillis) throws SMPPException, SMPPUserException, SMPPTimeoutException, SMPPNotConnectedException;

    public void sendMessage(Message msg) throws SMPPException, SMPPNotConnectedException;

    public void sendMessage(Message msg, boolean sync) throws SMPPException, SMPPNotConnectedException;

    public void assignSequenceNumber(Message msg) throws SMPPException;

    public void sendResponse(PDU response) throws SMPPException;

    public void setMessageListener(MessageListener messageListener);

    public void setResponseListener(ResponseListener responseListener);

    public void setDisconnectedListener(DisconnectedListener disconnectedListener);

    public void setConnectedListener(ConnectedListener connectedListener);

    public String getName();

    public void setName(String name);

    /**
     * ConnectorThread sets a new id before every connect attempt, counting up from 1.
     */
    public void setConnectionId(int id);

    public int getConnectionId();

    public void enquireLink() throws SMPPException;

    /**
     * ConnectorThread compares this against its inactivity and reply timeouts to choose between a
     * ping and a shutdown.
     */
    public long getLastActivity();

    public boolean isConnected();

    public boolean defaultDCSIsLatin1();

    public boolean isLatin1Supported();

    public String getDefaultSmeAddress();

    public void markActivity();

    public int getMessageRejectedByMaskErrorCode();

    public String getOperatorName();

    /**
     * Передача информации о нитке, использующей данное соединение.
     *
     * @param cth нить, использующая данное соединение.
     */
    public void setConnectorThread(ConnectorThread cth);

    /**
     * Получение информации о нитке, использующей данное соединение.
     *
     * @return нить, использующая данное соединение.
     */
    public ConnectorThread getConnectorThread();
}
