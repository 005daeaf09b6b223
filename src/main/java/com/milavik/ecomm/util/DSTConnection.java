package com.milavik.ecomm.util;

import java.sql.SQLException;

/**
 * JDBC helper methods.
 */
public class DSTConnection {

	public static final String Header = "%PID%";

	/**
	 * Builds a readable message from an SQLException: the message, SQL state and
	 * vendor error code of the exception and of every exception chained to it.
	 * @param ex the SQLException
	 * @return the message text
	 */
	public static String getSQLErrorMessage(SQLException ex) {
		StringBuffer sb = new StringBuffer();
		// Follows the getNextException chain, joining entries with "; ". A null exception gives an
		// empty string.
		while (ex != null) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append(ex.getMessage());
			sb.append(" SQLState=").append(ex.getSQLState());
			sb.append(" ErrorCode=").append(ex.getErrorCode());
			ex = ex.getNextException();
		}
		return sb.toString();
	}
}
