/*
 * Defines a package-private contract for session storage: string values and Serializable objects
 * kept by name, read from and written to a session file, and removed by name, by prefix (returning
 * a count) or all at once. Numeric and boolean reads, the name list, an encryption flag and key,
 * and deletion of the session file round it out; most reads and removals can fail with
 * DSTException.
 */
package com.milavik.ecomm.web;

import com.milavik.ecomm.error.DSTException;

import java.io.Serializable;
import java.util.Enumeration;

/*****************************************************************************
 * Interface for session related data items.
 *****************************************************************************/
interface ISession {
 
 	void readSessFile(String filename)throws DSTException, java.io.FileNotFoundException,java.io.IOException;
	void writeSessFile(String filename)throws DSTException, java.io.FileNotFoundException,java.io.IOException;
	void saveSessInfo() throws DSTException;
	String getData(String name) throws DSTException;
	String getSessData(String name) throws DSTException;
	String getNewlineSessData(String name) throws DSTException;
	int intValue(String name) throws DSTException;
	boolean isTrue(String name)throws DSTException;
	void putSessData(String name, String value);
	void putNewlineSessData(String name, String value);
	Serializable removeObjectSessData(String name) throws DSTException;
	String removeSessData(String name) throws DSTException;
	void removeAllSessData() throws DSTException;
	int removeSessDataStartingWith(String name) throws DSTException;
	boolean deleteSessionFile();
	boolean getEncrypt();					
	void putObjectSessData(String name, Serializable obj) throws NullPointerException;					
	Serializable getObjectSessData(String name);	
	String getEncryptionKey();
	Enumeration getDataNames();
}
