package ru.selrovan.smpp;

import java.util.Dictionary;

/**
 * Settings come through init; notify may throw any Exception.
 */
public interface AlertNotifier {
	/**
	 *@param config - could contain user-defined properties for configure AlertNotifier
	 */
	public void init(Dictionary config);
	/**
	 *@param message - message to notification
	 * @param runningST - current runlevel status
	 */
	public void notify(String message, int runningST) throws Exception;
}
