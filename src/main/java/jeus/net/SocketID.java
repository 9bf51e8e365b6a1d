package jeus.net;

/**
 * The identity of a connection end: its host, ports and virtual id, and which of two ends
 * connects.
 */
public interface SocketID {
	boolean needConnect(SocketID other);

	String getHost();

	int getBasePort();

	int getVirtualPort();

	String getVirtualID();

	int getConnectionType();

	void setConnectionType(int conType);
}
