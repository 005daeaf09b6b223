package com.milavik.ecomm.util;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * URLConfigFile encapsulates XML parsing of the Server Mapping config file.
 */
public final class URLConfigFile extends XMLConfigFile {
	public static final String Header = "%PID%";
	private static URLConfigFile urlConfig = null;
	private static final String wildCard = "*";

	static {
		// JVM property that points to the config XML file.
		String filePath = System.getProperty("server.name.map");
		if (filePath == null) {
			FrameworkLogger.println("URLConfigFile - server.name.map property not defined, unable to map domains");
		} else {
			urlConfig = new URLConfigFile(filePath);
			GlobalUtils.loadConfigFile(urlConfig);
		}
	}

	/**
	 * Creates URLConfigFile with given filename.
	 * @param fileName File to initialization.
	 */
	private URLConfigFile(String fileName) {
		super(fileName);
	}

	/**
	 * Indicates whether or not a server is using SSL.
	 * @param serverName Server to check for SSL usage.
	 * @return boolean True if the server uses SSL, false otherwise
	 */
	public static boolean isServerSSL(String serverName) {
		// Only a positive key size counts as SSL; zero or negative means a clear connection.
		return getServerKeySize(getServerNode(serverName)) > 0;
	}

	/**
	 * Returns the key size to be used for SSL connections with the given server name.
	 * @param serverName Server for which you want the key size.
	 * @return int the key size to use for SSL, or 0 for a clear connection.
	 */
	public static int getServerKeySize(String serverName) {
		return getServerKeySize(getServerNode(serverName));
	}

	/**
	 * Gets the XML node for the given server name.
	 * This takes into account the wildcard matching that is present 
	 * in the XML file.
	 * @param serverName Name of the server you want the node for.
	 * @return Node the XML node for this servername, or null if none matches.
	 */
	private static Node getServerNode(String serverName) {
		if (urlConfig == null)
			return null;
		
		NodeList nodeList = urlConfig.getServerDocumnentNodeList("domain");
		// Nodes are checked in document order and the first hit wins, so an earlier wildcard entry
		// takes precedence over a later exact name.
		for (int i=0; i<nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			String name = XMLUtils.getAttributeValue(node, "name");
			if (name.equals(serverName)) {
				return node;
			} else if (name.startsWith(wildCard)) {
				if (serverName.endsWith(name.substring(1))) {
					return node;
				}
			}
		}
		return null;
	}
	
	/**
	 * Retrieves the key size from the given node.
	 * @param node Node from which to extract key size.
	 * @return int the key size specified in the XML node, or 0 if no key size in the node.
	 */
	private static int getServerKeySize(Node node) {
		if (node == null) {
			return 0;
		}
		String keySize = XMLUtils.getAttributeValue(node, "key.size");
		if (keySize == null) {
			return 0;
		}
		// A key size that is not an integer falls back to 0, so the server is treated as clear.
		try {
			return Integer.parseInt(keySize);
		} catch (Exception e) {
			return 0;
		}
	}
}
