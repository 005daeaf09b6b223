/*
 * Replacement, written from its callers (ECommSNMP, MemoryAlertSendSNMP,
 * ECommThreadLoopingSendSNMP), for the class of the same name in the maker's
 * infrastructure library, which cannot be had.  It hands on to SNMP4J.
 */
package com.milavik.infra.framework.util.snmp;

import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.AssignableFromString;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * One variable binding of an SNMP trap.
 */
public class SNMPVariable {

	private VariableBinding binding;

	/**
	 * @param oid the object identifier, e.g. "1.3.6.1.4.1.9999.1"
	 * @param type the ASN.1 type tag of the value, e.g. 4 for an OCTET STRING
	 *             (the same numbers as the SNMP4J syntax constants)
	 * @param value the value in its string form; null is sent as an empty value
	 */
	public SNMPVariable(String oid, int type, String value) {
		Variable variable = AbstractVariable.createFromSyntax(type);
		((AssignableFromString) variable).setValue(value == null ? "" : value);
		binding = new VariableBinding(new OID(oid), variable);
	}

	VariableBinding getVariableBinding() {
		return binding;
	}
}
