/*
 * Replacement, written from its callers (ECommSNMP, MemoryAlertSendSNMP,
 * ECommThreadLoopingSendSNMP), for the class of the same name in the maker's
 * infrastructure library, which cannot be had.  It sends the trap with SNMP4J.
 */
package com.milavik.infra.framework.util.snmp;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Vector;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * An SNMP trap, sent over UDP to a trap receiver.  The callers send
 * version 1 (0) traps.
 */
public class SNMPTrap {

	private int version;
	private String community;
	private String enterprise;
	private String agentAddress;
	private int genericTrap;
	private int specificTrap;
	private long timeStamp;
	private String hostIPAddress;
	private int hostPort;
	private Vector variables = new Vector();

	/**
	 * Creates an empty trap.
	 */
	public SNMPTrap() {
	}

	/**
	 * @param v the SNMP version, 0 for SNMPv1
	 */
	public void setVersion(int v) {
		version = v;
	}

	/**
	 * @param c the community string
	 */
	public void setCommunity(String c) {
		community = c;
	}

	/**
	 * @param oid the enterprise object identifier
	 */
	public void setEnterprise(String oid) {
		enterprise = oid;
	}

	/**
	 * @param ip the IP address of the sending agent
	 */
	public void setAgentAddress(String ip) {
		agentAddress = ip;
	}

	/**
	 * @param t the generic trap type, 6 for enterprise specific
	 */
	public void setGenericTrap(int t) {
		genericTrap = t;
	}

	/**
	 * @param t the specific trap number
	 */
	public void setSpecificTrap(int t) {
		specificTrap = t;
	}

	/**
	 * @param ts the time stamp (sysUpTime) in hundredths of a second
	 */
	public void setTimeStamp(long ts) {
		timeStamp = ts;
	}

	/**
	 * @param ip the address of the trap receiver
	 */
	public void setHostIPAddress(String ip) {
		hostIPAddress = ip;
	}

	/**
	 * @param port the UDP port of the trap receiver
	 */
	public void setHostPort(int port) {
		hostPort = port;
	}

	/**
	 * @param v a variable binding, sent in the order added
	 */
	public void addSNMPVariable(SNMPVariable v) {
		variables.addElement(v);
	}

	/**
	 * Sends the trap to the receiver.
	 * 
	 * @throws IOException if the trap cannot be sent
	 */
	public void send() throws IOException {
		PDUv1 pdu = new PDUv1();
		pdu.setType(PDU.V1TRAP);
		pdu.setEnterprise(new OID(enterprise));
		pdu.setAgentAddress(new IpAddress(agentAddress));
		pdu.setGenericTrap(genericTrap);
		pdu.setSpecificTrap(specificTrap);
		pdu.setTimestamp(timeStamp);
		for (int i = 0; i < variables.size(); i++) {
			pdu.add(((SNMPVariable) variables.elementAt(i)).getVariableBinding());
		}

		CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(
				new UdpAddress(InetAddress.getByName(hostIPAddress), hostPort), new OctetString(community));
		target.setVersion(version);

		Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
		try {
			snmp.send(pdu, target);
		} finally {
			snmp.close();
		}
	}
}
