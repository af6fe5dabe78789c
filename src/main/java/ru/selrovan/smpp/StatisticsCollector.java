package ru.selrovan.smpp;

import java.util.Properties;

/**
 * Interface to register messages sent/received by the gateway
 */
public interface StatisticsCollector {

    /**
     * initialize statistics collector using config file and section prefix
     */
    void init(String configFile, String prefix) throws SMPPException;

    /**
     * initialize statistics collector using config and section prefix
     */
    void init(Properties config, String prefix) throws SMPPException;

    /**
     * register sent message
     */
    void registerOutMessage(Message msg) throws SMPPException;

    /**
     * register received message
     */
    void registerInMessage(Message msg) throws SMPPException;

	/**
	 * Register an error reported for a connector, identified by its name, together with the
	 * throwable that caused it.
	 */
	void registerErrMessage(String connectorName, Throwable throwable) throws SMPPException;

    /**
     * shutdown stats collector
     */
    void shutdown() throws SMPPException;
}
