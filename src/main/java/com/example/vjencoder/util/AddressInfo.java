/*
 * Holds one service found on the network: the name and NsdServiceInfo fixed when it is made, the
 * host address and port set once the service is resolved, the port kept as text.
 */
package com.example.vjencoder.util;

import android.net.nsd.NsdServiceInfo;

/**
 * A switcher found on the network: its service name, and once resolved its host and port.
 */
public class AddressInfo {
	private String name;
	private String hostAddress;
	private String port;
	private NsdServiceInfo nsdServiceInfo;

	public AddressInfo(String name, String hostAddress, String port, NsdServiceInfo nsdServiceInfo) {
		this.name = name;
		this.hostAddress = hostAddress;
		this.port = port;
		this.nsdServiceInfo = nsdServiceInfo;
	}

	public String getName() {
		return name;
	}
	public String getHostAddress() {
		return hostAddress;
	}
	public void setHostAddress(String hostAddress) {
		this.hostAddress = hostAddress;
	}
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public NsdServiceInfo getNsdServiceInfo() {
		return nsdServiceInfo;
	}
}
