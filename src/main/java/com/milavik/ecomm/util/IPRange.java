package com.milavik.ecomm.util;

import java.util.StringTokenizer;

/** 
 * <p>This class is used to determine whether an IP address falls within a set range.</p> 
*/


public class IPRange {
	public static final String Header = "$Header:   //vcshost.example/lmg_arc/VCS/FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/UTIL/IPRange.java   1.1   14 Jan 2004 16:29:58   devuser2  $"; 

	private long low, high;

	/**
	 * Constructor.  The single parameter specifies a single IP address, an
	 * address with wild cards ('*') in place of its trailing octets, or a range of
	 * addresses separated by '-'.
	 * @param addr IP address or range of addresses.  If range is specified, the first address of the range
	 * must be less than the second.
	 * @throws Exception if the IP address is invalid.
	 */
	public IPRange(String addr) throws Exception {
		int delim = addr.indexOf("-");
		
		if (delim > -1) {
			this.low = convertIPtoNumber(addr.substring(0, delim).trim());
			this.high = convertIPtoNumber(addr.substring(delim + 1).trim());
		}
		else if (addr.indexOf('*') > -1) {
			// * in place of trailing octets
			StringBuffer lowB = new StringBuffer();
			StringBuffer highB = new StringBuffer();
			boolean ast = false;
			StringTokenizer st = new StringTokenizer(addr, ".");
			
			while (st.hasMoreElements()) {
				String octet = st.nextElement().toString();
				
				if (octet.equals("*")) {
					ast = true;
					lowB .append("0.");
					highB .append("255.");
				}
				else if (ast) {
					throw new Exception("Invalid IP address: IP must end in wild card.  " 
						+ addr);
				}
				else {
					lowB.append(octet);
					highB.append(octet);
					lowB.append(".");
					highB.append(".");
				}
			}
			
			// The trailing dot is harmless because StringTokenizer skips empty tokens; "10.*"
			// gives only two octets and fails as an unrecognised format.
			this.low = convertIPtoNumber(lowB.substring(0, lowB .length()));
			this.high = convertIPtoNumber(highB.substring(0, highB .length()));
		}
		else {
			this.low = this.high = convertIPtoNumber(addr.trim());
		}
		
		if (this.low > this.high) {
			throw new Exception("Invalid IP address range: Lower IP address must be first.  " 
					+ addr);			
		}
	}	

	/**
	 * Converts a IP address string into a long integer
	 * @param addr is a raw dotted IP address
	 * @return an IP address long integer.
	 * @throws Exception if the IP address is invalid.
	 */
	private static long convertIPtoNumber(String addr) throws Exception {
		StringTokenizer t = new StringTokenizer(addr, ".");
		long lFinal = 0;

		if (addr.indexOf("*") > -1) {
			throw new Exception("Invalid IP address: Wild card not expected.  " + addr);
		}
		
		try {
			// Exactly four tokens are read; a missing token throws, and any tokens after the
			// fourth are ignored.
			for (int i = 0 ; i < 4 ; i++) {
				String s = t.nextToken();
				long num = Integer.parseInt(s);
				
				num <<= (8 * (4 - i - 1));
				
				lFinal = lFinal + num;
			}
		}
		catch (Exception e) {
			// Missing tokens and non-numeric octets both end up as this one message.
			throw new Exception("Invalid IP address: Format not recognized.  " + addr);
		}

		return lFinal;
	}

	public String getLowAddress() {
		// No mask is needed on the top octet because the value never exceeds 32 bits.
		return ((this.low >> 24) + "." + ((this.low >> 16) & 0xff) + "."
			+ ((this.low >> 8) & 0xff) + "." + (this.low & 0xff));
	}

	public String getHighAddress() {
		return ((this.high >> 24) + "." + ((this.high >> 16) & 0xff) + "."
			+ ((this.high >> 8) & 0xff) + "." + (this.high & 0xff));
	}

	public boolean isAddressInRange(String address) throws Exception {
		long addr = convertIPtoNumber(address);

		// Both ends are inclusive, so a single address matches itself.
		return (addr >= this.low && addr <= this.high);
	}

	@Override
	public String toString() {
		return getLowAddress() + "-" + getHighAddress();
	}
}
