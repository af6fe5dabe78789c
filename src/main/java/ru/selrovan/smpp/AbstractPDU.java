/*
 * Base PDU that holds the command type, sequence number, status, status class and the connector,
 * connection and operator it belongs to. The numeric fields start at -1 and the names at an empty
 * string until set. Only the type, sequence number, status and status class have public setters.
 */
package ru.selrovan.smpp;

import java.io.Serializable;

public abstract class AbstractPDU implements PDU, Serializable {

	private int type = -1;
	private int seq = -1;
	private int status = -1;
	private int statusClass = -1;
	private int connectorId = -1;
	private int connectionId = -1;
	private String connectionName = "";
	private String operatorName = "";

	public AbstractPDU() {}

	public AbstractPDU(int type) { this.type = type; }

	public AbstractPDU(int type, int seq) {
		this.type = type;
		this.seq = seq;
	}

	public AbstractPDU(int type, int seq, int status) {
		this.type = type;
		this.seq = seq;
		this.status = status;
	}

	public int getType() { return type; }

	public void setType(int type) { this.type = type; }

	public int getSequenceNumber() { return seq; }

	public void setSequenceNumber(int seq) { this.seq = seq ; }

	public int getStatus() { return status; }

	public void setStatus(int status) { this.status = status; }

	/**
	 * The high bit of the type marks a response, e.g. 0x80000004 is a response and 0x00000004 is
	 * not.
	 */
	public boolean isResponse() {
		return (type & 0x80000000) != 0;
	}

	protected int getConnectorId() {
		return connectorId;
	}

	protected void setConnectorId(int connectorId) {
		this.connectorId = connectorId;
	}

	public int getConnectionId() {
		return connectionId;
	}

	protected void setConnectionId(int connectionId) {
		this.connectionId = connectionId;
	}

	public String getConnectionName() {
		return connectionName;
	}

	protected void setConnectionName(String connectionName) {
		this.connectionName = connectionName;
	}

	public int getStatusClass() {
		return statusClass;
	}

	public void setStatusClass(int statusClass) {
		this.statusClass = statusClass;
	}

	public String getOperatorName() {
		return operatorName;
	}

	protected void setOperatorName(String operatorName) {
	  this.operatorName = operatorName;
	}

}
