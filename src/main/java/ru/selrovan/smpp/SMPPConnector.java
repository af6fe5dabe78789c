/*
 * Declares a single no-argument init hook for SMPP connectors.
 */
package ru.selrovan.smpp;

public interface SMPPConnector {
	
	public void init();
	
}
