package ru.selrovan.smpp;

/**
 * The Multiplexor returns false on its own when no application listener is registered.
 */
public interface MessageListener {

  /**
   * Method will be called each time when short message received.
   * @return false on error to force not ask smsc about message delivery success
   */
  public boolean handleMessage(Message msg) throws SMPPUserException;

}
