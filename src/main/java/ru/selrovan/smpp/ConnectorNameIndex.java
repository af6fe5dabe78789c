package ru.selrovan.smpp;

/**
 * Finds a connector by its name in a list: list.indexOf(new ConnectorNameIndex(name)).
 */
class ConnectorNameIndex {
	private String name;

	public ConnectorNameIndex(String name) {
		this.name = name;
	}

	public boolean equals(Object obj) {
		// ArrayList.indexOf calls equals on its argument, so only this side needs to know
		// Connector. A null name matches no connector.
		if (obj instanceof Connector) {
			return name != null && name.equals(((Connector) obj).getName());
		}
		return super.equals(obj);
	}

	public int hashCode() {
		// Equals a String's hash, so a hash lookup by name could find the same bucket.
		return name == null ? 0 : name.hashCode();
	}
}
