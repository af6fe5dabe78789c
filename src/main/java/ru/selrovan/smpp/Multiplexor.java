/*
 * Spreads SMPP traffic over several Connector instances built from Properties, while itself posing
 * as one Connector. init creates the connector list and a RouteMasks table that maps address masks
 * to list indices, and connect then starts one ConnectorThread per connector. Outbound calls
 * choose a connector by destination mask or by name, then write that connector's id, connection
 * id, name and operator onto the message. Inbound messages and responses come back through
 * per-connector inner listeners, which write the same fields before calling the application's
 * listeners. init must run first, because it creates both the connectors list and routeMasks.
 */
package ru.selrovan.smpp;

import com.mimedex.smpp.pdu.BindReceiver;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.apache.log4j.Category;

public class Multiplexor implements Connector, ConnectedListener, DisconnectedListener {
  private static final Category logger = Category.getInstance(Multiplexor.class);

  /**
   * Default text; the static block below may put the manifest's Customer attribute in front of it
   * and its Version attribute after it.
   */
  protected static String versionString = " AcmeSoft JSMPPAPI ";

  List connectors;
  RouteMasks routeMasks;
  MessageListener messageListener;
  ResponseListener responseListener;
  ConnectedListener connectedListener;
  DisconnectedListener disconnectedListener;
  StatisticsCollector statisticsCollector;

  boolean isAlertEnabled = false;
  boolean isShutdown = false;

  /**
   * Never read from config; every ConnectorThread gets this value unchanged.
   */
  long pingCheckInterval=30000;

  /**
   * Defaults, kept when the matching property is missing or is not a number; init may also raise
   * lastActivityTimeout.
   */
  long lastActivityTimeout=300000;
  long inactivityTimeout=60000;
  long connectRetryInterval=5000;

  int connectionCounter=0;

  static {
    // The manifest is read only when the class was loaded from a location whose path ends in
    // "sme.jar"; otherwise versionString keeps its default.
    URL codeBase = Multiplexor.class.getProtectionDomain().getCodeSource().getLocation();

    if (codeBase.getPath().endsWith("sme.jar")) {
      JarInputStream jin = null;
      try{
        jin = new JarInputStream(codeBase.openStream());
        Manifest mf = jin.getManifest();
        versionString = mf.getMainAttributes().getValue("Customer") + versionString;
        versionString = versionString + mf.getMainAttributes().getValue("Version");
      }catch(Exception e) {
        // Errors are only printed, so versionString keeps whatever had been assigned before the
        // failure.
        e.printStackTrace();
      }finally{
        if (jin != null) {
          try {
            jin.close();
          }catch(IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Initialize connector from config file
   * @param config Properties file
   * @param id configuration id of the connector
   */
  public void init(Properties config, String id, StatisticsCollector stats) throws SMPPException {
    // A collector passed in here is kept, and init(config, id) then skips building one from
    // config.
    this.statisticsCollector=stats;
    init(config, id);
  }

  public void init(Properties config, String id) throws SMPPException {
    routeMasks=new RouteMasks();
    connectors = new ArrayList();

    // A missing or empty "stats.collector.class" leaves statisticsCollector null, which turns off
    // statistics and alerts.
    if (statisticsCollector==null) {
      String scn = config.getProperty("stats.collector.class");
      if (scn!=null && !"".equals(scn)) {
        try {
          statisticsCollector = (StatisticsCollector)Class.forName(scn).newInstance();
          statisticsCollector.init(config, "stats.collector");
        }catch (Throwable e) {
          statisticsCollector=null;
          logger.error("Can't create statistics collector", e);
          throw new SMPPException("multiplexor can't be started because stats collector is not initialized");
        }
      }
    }
    isAlertEnabled = Boolean.valueOf(config.getProperty("stats.collector.alert.enabled")).booleanValue();
    // Boolean.valueOf(null) is false, so alerts need both the property set to true and a
    // collector.
    isAlertEnabled = isAlertEnabled && statisticsCollector != null;

    if (logger.isInfoEnabled()) {
      logger.info("stats.collector.alert.enabled=" + isAlertEnabled);
    }

    //operation params
    try{
      // Long.parseLong(null) throws NumberFormatException, so a missing key ends up in the catch
      // and keeps the default.
      connectRetryInterval=Long.parseLong(config.getProperty("connect.retry.timeout"));
    }catch(Exception e) {
      logger.warn("Can't read \"connect.retry.timeout\". Use " + connectRetryInterval + " as default.", e);
    }

    try{
      lastActivityTimeout=Long.parseLong(config.getProperty("last.activity.timeout"));
    }catch(Exception e) {
      logger.warn("Can't read \"last.activity.timeout\". Use " + lastActivityTimeout + " as default.", e);
    }

    try{
      inactivityTimeout=Long.parseLong(config.getProperty("inactivity.timeout"));
    }catch(Exception e) {
      logger.warn("Can't read \"inactivity.timeout\". Use " + inactivityTimeout + " as default.", e);
    }

    // Example: with inactivity.timeout 60000 and last.activity.timeout 50000, the second becomes
    // 300000.
    if (lastActivityTimeout <= inactivityTimeout) {
      lastActivityTimeout = inactivityTimeout * 5;
      logger.warn("\"last.activity.timeout\" value should be more than \"inactivity.timeout\", new valus is: " + lastActivityTimeout + ".");
    }

    if (logger.isInfoEnabled()) {
      logger.info("\"inactivity.timeout\" (enquier link will be send) value: " + inactivityTimeout);
      logger.info("\"last.activity.timeout\" (connection will be reset) value: " + lastActivityTimeout);
    }

    Enumeration e=config.keys();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            // Matches keys such as "smpp.connector.main" but skips "smpp.connector.main.masks",
            // because the remainder must contain no dot; the remainder becomes the connector name
            // and the value is its class name.
            if (key.startsWith("smpp.connector.") && key.substring("smpp.connector.".length()).indexOf('.')==-1) {
                String conname=key.substring("smpp.connector.".length());
                String cls=config.getProperty(key);
                Connector connector=null;
                try {
                    connector=(Connector) Class.forName(cls).newInstance();
                } catch (Throwable e1) {
                    throw new SMPPException("Can't create connection "+cls, e1);
                }
                // The id is the index the connector is about to take in the list, e.g. 0 for the
                // first one found. Properties is a Hashtable, which defines no key order, so ids
                // need not follow file order.
                int curid=connectors.size();
                connector.init(config,key);
                connector.setName(conname);
                connector.setConnectedListener(this);
                connector.setDisconnectedListener(this);
                // Each wrapper carries its connector and id, so inbound traffic can be checked
                // against the masks and stamped with its source.
                connector.setMessageListener(new ConnectorMessageListener(connector, curid));
                connector.setResponseListener(new ConnectorResponseListener(connector, curid));
                connectors.add(connector);
                String conmasks=config.getProperty(key+".masks");
                if (conmasks==null) {
                    // The connector has already been added when this is thrown, but the exception
                    // aborts init.
                    throw new SMPPException("no masks defined for connector " + conname);
                }
                StringTokenizer stk=new StringTokenizer(conmasks,",");
                while (stk.hasMoreTokens()) {
                    // Tokens are trimmed, so "a, b" gives the masks "a" and "b", both routed to
                    // curid.
                    String token=stk.nextToken().trim();
                    routeMasks.add(token, curid);
                }
            }
        }
    if (connectors.size()==0) {
        throw new SMPPException("No connectors defined in config");
    }
  }

  public void connect() throws SMPPException {
    new BindReceiver();
    Iterator it=connectors.iterator();
    while(it.hasNext()) {
      Connector con=(Connector)it.next();

      // Every connector gets the same timeout, retry, statistics and alert settings.
      ConnectorThread connectorThread = new ConnectorThread(con,pingCheckInterval,lastActivityTimeout,inactivityTimeout,connectRetryInterval,statisticsCollector,isAlertEnabled);
      connectorThread.start();
    }
  }

  public void shutdown() throws SMPPException {
    isShutdown = true;

    Iterator it=connectors.iterator();
    while(it.hasNext()) {
      Connector con=(Connector)it.next();
      // The connector's thread is stopped before the connector itself. A connector whose shutdown
      // fails is logged, and the loop goes on to the next one.
      con.getConnectorThread().shutdown();
      try {
          con.shutdown();
      }catch(SMPPException e){
        logger.warn("Connector "+con.getName()+" failed to shutdown", e);
      }
    }

  }

  public void sendMessageSync(Message msg,long timeout) throws SMPPException, SMPPTimeoutException {
    // A negative id from the lookup is treated as no route.
    int conId=routeMasks.lookup(msg.getDestinationAddress());
    if (conId<0||conId>connectors.size()) {
      throw new SMPPUserException(34, "No route found for address "+msg.getDestinationAddress());
    }
    Connector con=(Connector)connectors.get(conId);
    // These fields let a later response or report be traced back to the exact connector and
    // connection.
    msg.setConnectorId(conId);
    msg.setConnectionId(con.getConnectionId());
    msg.setConnectionName(con.getName());
    msg.setOperatorName(con.getOperatorName());
    con.sendMessageSync(msg, timeout);
    // The statistics copy is built after the send, so it holds the sequence number and status as
    // they stand once the connector returns. A statistics failure is only logged and does not fail
    // the send.
    Message statmsg= statisticsCollector!=null?new Message(msg.getType(), msg.getSequenceNumber(), msg.getStatus(), msg.getConnectionName(), msg.getOperatorName(), msg.getSourceAddress(), msg.getDestinationAddress(), msg.getEncoding(),msg.getMessage(), true): null;
    if (statmsg!=null) {
      statmsg.setUssdServiceOp(msg.getUssdServiceOp());
      try {
        statisticsCollector.registerOutMessage(statmsg);
      } catch (SMPPException e) {
        logger.warn("Exception occured while saving stats", e);
      }
    }
  }

  public void sendMessage(Message msg) throws SMPPException {
    // Routes by destination mask and lets the connector assign the sequence number.
    sendMessage(msg,true);
  }

  // TODO extract common logic from sendMessage, sendMessageSync and assin.. methods
  public void sendMessage(Message msg, boolean assignSequenceNumber) throws SMPPException {
    int conId=routeMasks.lookup(msg.getDestinationAddress());
    if (conId<0||conId>=connectors.size()) {
      throw new SMPPUserException(34,"No route found for address "+msg.getDestinationAddress());
    }
    sendMessage(msg, conId, assignSequenceNumber);
  }

  /**
    * Sends SMS with direct routing on connector by it`s name, has priority above routeMasks.
    */
  public void sendMessage(Message msg, String connectorName) throws SMPPException {
      sendMessage(msg, connectorName, true);
  }

   /**
    * Sends SMS with direct routing on connector by it`s name, has priority above routeMasks.
    */
  public void sendMessage(Message msg, String connectorName, boolean assignSequenceNumber) throws SMPPException {
      // ArrayList.indexOf calls the ConnectorNameIndex's equals on each element, so that equals
      // decides the match. An unknown or null name falls back to mask routing.
      int conId = connectors.indexOf(new ConnectorNameIndex(connectorName));
      if(conId == -1){
          logger.warn("Connector \"" + ((connectorName==null)?"":connectorName) + "\" not found.");
          sendMessage(msg, assignSequenceNumber);
      } else {
          sendMessage(msg, conId, assignSequenceNumber);
      }
  }

  /**
   * Shared tail of both routing paths; conId must already be a valid index.
   */
  private void sendMessage(Message msg, int conId, boolean assignSequenceNumber) throws SMPPException {
    Connector con=(Connector)connectors.get(conId);
    msg.setConnectorId(conId);
    msg.setConnectionId(con.getConnectionId());
    msg.setConnectionName(con.getName());
    msg.setOperatorName(con.getOperatorName());
    con.sendMessage(msg,assignSequenceNumber);
    Message statmsg= statisticsCollector!=null?new Message(msg.getType(), msg.getSequenceNumber(), msg.getStatus(), msg.getConnectionName(), msg.getOperatorName(), msg.getSourceAddress(), msg.getDestinationAddress(), msg.getEncoding(),msg.getMessage(),true):null;
    if (statmsg!=null) {
      statmsg.setUssdServiceOp(msg.getUssdServiceOp());
      try {
        statisticsCollector.registerOutMessage(statmsg);
      } catch (SMPPException e) {
        logger.warn("Exception occured while saving stats", e);
      }
    }

  }

  public void assignSequenceNumber(Message msg) throws SMPPException {
    // Uses the same mask lookup as sendMessage, so the fields written here match the connector
    // that a mask-routed send would pick for that destination.
    int conId=routeMasks.lookup(msg.getDestinationAddress());
    if (conId<0||conId>=connectors.size()) {
      throw new SMPPUserException(34,"No route found for address "+msg.getDestinationAddress());
    }
    assignSequenceNumber(msg, conId);
  }

 /**
  * Assign Sequence number to message in adavnce and send it later,
  * with route with more priority on connector by it
  */
  public void assingSequenceNumber(Message msg, String connectorName) throws SMPPException {
      // Like the named send: an unknown connector name falls back to mask routing.
      int conId = connectors.indexOf(new ConnectorNameIndex(connectorName));
      if(conId == -1){
            logger.warn("Connector \"" + ((connectorName==null)?"":connectorName) + "\" not found.");
            assignSequenceNumber(msg);
      } else {
          assignSequenceNumber(msg, conId);
      }
  }

  private void assignSequenceNumber(Message msg, int conId) throws SMPPException {
    Connector con=(Connector)connectors.get(conId);
    // The connector assigns the number first; the routing fields are written only if that call
    // does not throw.
    con.assignSequenceNumber(msg);
    msg.setConnectorId(conId);
    msg.setConnectionId(con.getConnectionId());
    msg.setConnectionName(con.getName());
    msg.setOperatorName(con.getOperatorName());
  }

  public void sendResponse(PDU pdu) throws SMPPException {
    AbstractPDU apdu=(AbstractPDU)pdu;
    // Relies on the connector id written onto the PDU by the inner listeners, so only PDUs
    // received through this multiplexor can be answered here.
    int conId=apdu.getConnectorId();
    if (conId<0||conId>=connectors.size()) {
      throw new SMPPUserException(34,"Invalid connector id in response conid="+apdu.getConnectorId()+" seq="+apdu.getSequenceNumber()+" type="+apdu.getType());
    }
    Connector con=(Connector)connectors.get(conId);
    
    // check that connection was not re-established since the message was received
    if (apdu.getConnectionId()!=con.getConnectionId()) {
      throw new SMPPUserException(101,"Connection was reconnected when processing message");
    }
    con.sendResponse(apdu);
  }

  public void setMessageListener(MessageListener listener) {
    // Application listeners stored here are read by the inner per-connector listeners; while one
    // is null, inbound traffic of that kind is dropped with a warning.
    this.messageListener=listener;
  }

  public void setResponseListener(ResponseListener listener) {
    this.responseListener=listener;
  }

  public void setConnectedListener(ConnectedListener listener) {
    this.connectedListener=listener;
  }

  public void setDisconnectedListener(DisconnectedListener listener) {
    this.disconnectedListener=listener;
  }

  public boolean isReconnectRequired() {
    // Answers callers that use this multiplexor as a DisconnectedListener: it asks for no
    // reconnect, because each connector's own thread handles reconnects.
    return false; // do not reconnect
  }

  public void connectorConnected(Connector con) {
    if (connectedListener!=null) {
      logger.warn("Connection "+con.getName()+" connected. Calling app handler");
      connectedListener.connectorConnected(con);
    } else {
      logger.warn("Connection "+con.getName()+" connected.");
    }
    // notifyAll needs the monitor held, so the block locks the connector's ConnectorThread and
    // wakes any thread waiting on it.
    synchronized(con.getConnectorThread()) {
      con.getConnectorThread().notifyAll();
    }
  }

  public void connectorDisconnected(Connector con, int reason, String message) {
    if (disconnectedListener!=null) {
      logger.warn("Connection "+con.getName()+" disconnected reason="+reason+" msg="+message+". Calling app handler");
      disconnectedListener.connectorDisconnected(con, reason, message);
      // When the application declines a reconnect, the method returns before waking the connector
      // thread.
      if (!disconnectedListener.isReconnectRequired()) return;
    }
    logger.warn("Connection "+con.getName()+" disconnected reason="+reason+" msg="+message+". Trying to reconnect");
    synchronized(con.getConnectorThread()) {
      con.getConnectorThread().notifyAll();
    }
  }

  /**
   * Connector members with no meaning for the combined object follow, returning fixed values or
   * doing nothing.
   */
  public String getName() {
    return "SMPP Multiplexor";
  }

  public void setName(String name){}

  public String getOperatorName() {
    return "Multiplexor";
  }

  /**
    * Finds the connector routed for the given destination address
    */
  public Connector lookupConnector(String destinationAddress){
      int conId=routeMasks.lookup(destinationAddress);
      if (conId<0||conId>connectors.size()) {
          return null;
      }
      return (Connector)connectors.get(conId);
  }
  
  /**
    * Search connector by it`s name
    */
  public Connector lookupConnectorByName(String name){
    if (name==null){
      return null;
    }else{
      int index=-1;
      if ((index=connectors.indexOf(new ConnectorNameIndex(name))) > -1) {
        return (Connector) connectors.get(index);
      } else {
        return null;
      }
    }
  }

  public void setConnectionId(int connectionId) {
  }

  public int getConnectionId() {
    return -1;
  }

  public void enquireLink() throws SMPPException {
    // Link checks must go to a single connector, so calling this on the multiplexor is an error.
    throw new SMPPException("illegal use of enquireLink method");
  }

  public long getLastActivity() {
    return 0;
  }

  public boolean isConnected() {
    return true;
  }

  public boolean defaultDCSIsLatin1() {
    return false;
  }

  public boolean isLatin1Supported() {
    return false;
  }

  public String getDefaultSmeAddress() {
    return null;
  }

  public void markActivity(){
  }

  public int getMessageRejectedByMaskErrorCode() {
    return 102;
  }

  public void setConnectorThread(ConnectorThread connectorThread){ // required by the Connector interface
  }

  public ConnectorThread getConnectorThread(){
    return null;
  }

  /**
   * Writes the receiving connector's id, connection id, name and operator onto each response
   * before passing it to the application, which lets sendResponse route a reply to it.
   */
  class ConnectorResponseListener implements ResponseListener {
    Connector con;
    int conId;

    public ConnectorResponseListener(Connector con, int conId) {
      this.con=con;
      this.conId=conId;
    }

    public void handleResponse(PDU pdu) throws SMPPException {
      if (responseListener==null) {
        // Without an application listener, the response is logged and dropped.
        logger.warn("response received by multiplexor but no app listener registered yet.");
      } else {
        ((AbstractPDU)pdu).setConnectorId(conId);
        ((AbstractPDU)pdu).setConnectionId(con.getConnectionId());
        ((AbstractPDU)pdu).setConnectionName(con.getName());
        ((AbstractPDU)pdu).setOperatorName(con.getOperatorName());
        responseListener.handleResponse(pdu);
      }
    }
  }

  class ConnectorMessageListener implements MessageListener {
    Connector con;
    int conId;

    public ConnectorMessageListener(Connector con, int conId) {
      this.con=con;
      this.conId=conId;
    }

    public boolean handleMessage(Message msg) throws SMPPUserException {
      if (messageListener==null) {
        logger.warn("message received by multiplexor but no app listener registered yet.");
        // Returning false here reports an error for the message, as MessageListener documents.
        return false;
      }
      // The source address is looked up in the context of this connector; if the masks pick a
      // different connector, the message is refused with this connector's reject code.
      int rconid=routeMasks.lookup(msg.getSourceAddress(), conId);
      if (rconid!=conId) {
        logger.warn("message rejected by mask from "+msg.getSourceAddress()+" to "+msg.getDestinationAddress()+" route conid: "+rconid+" actual conid: "+conId);
        throw new SMPPUserException(con.getMessageRejectedByMaskErrorCode());
      }
      msg.setConnectorId(conId);
      msg.setConnectionId(con.getConnectionId());
      msg.setConnectionName(con.getName());
      msg.setOperatorName(con.getOperatorName());
      // The statistics copy is taken before the application handler runs, so changes the handler
      // makes to msg do not reach the statistics. Its last flag is false here and true on the
      // outbound copies.
      Message statmsg= statisticsCollector!=null?new Message(msg.getType(), msg.getSequenceNumber(), msg.getStatus(), msg.getConnectionName(), msg.getOperatorName(), msg.getSourceAddress(), msg.getDestinationAddress(), msg.getEncoding(),msg.getMessage(), false): null;
      if (statmsg!=null) statmsg.setUssdServiceOp(msg.getUssdServiceOp());
      boolean result = messageListener.handleMessage(msg);
      // A message counts as received only when the application accepts it; statistics errors are
      // logged and do not change the result.
      if (result&&statisticsCollector!=null) {
        try {
          statisticsCollector.registerInMessage(statmsg);
        } catch (SMPPException e) {
          logger.warn("Exception occured while saving stats", e);
        }
      }
      return result;
    }
  }

}
