package com.milavik.ecomm.util;

import com.milavik.ecomm.encryption.RSAEncryption;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.spec.InvalidKeySpecException;

/**
 * This class is used to convert ASN.1 RSA keys into XML compliant RSA keys.  This utility
 * prompts the user for paths to public and private keys.  This utility performs the following steps:
 *     <ol>
 *     <li>Prompts for the path of a public ASN.1 RSA key</li>
 *     <li>Confirms that it is a public key</li>
 *     <li>Prompts to overwrite the file if the XML equivalent file already exists</li>
 *     <li>Prompts for the path to a private ASN.1 RSA key</li>
 *     <li>Confirms that it is a private key</li>
 *     <li>Prompts to overwrite the file if the XML equivalent file already exists</li>
 *     <li>Converts the ASN.1 keys to XML format</li>
 *     <li>Stores the XML compliant keys in the same directory using the same file name
 *     as the ASN.1 equivalent, with the ".xml" extension appended to the file name</li>
 *     <li>Prompts for continuation</li>
 *     </ol>
 * 
 * 
 * Required arguments: None
 */
public final class RSAKeyToXML{
	private static final String HEADER = "$Header:   //buildhost.example/arc/VCS/FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/UTIL/RSAKeyToXML.java   1.0   10 Nov 2003 12:42:46   user01  $";
	private static final String XML_EXT = ".xml";
	
	private String publicPath;
	private String privatePath;
	
	private BufferedReader input;
	
	private RSAKeyToXML(){
		input = new BufferedReader(new InputStreamReader(System.in));
		
		println("ASN.1 RSA key to XML conversion utility V3.8 (C) 2003 Acme Software Ltd");
		println(" ");
		println("Press 'Q' at any time to quit this utility.");
		println(" ");
	}
	
	private void reset(){
		privatePath = null;
		publicPath = null;
	}
	
	/**
	 * Starts up the utility, prompts the user for paths to keys to convert, validates the keys,
	 * and converts the ASN.1 keys to XML
	 * @param args No args required
	 */
	public static void main(String[] args){
		RSAKeyToXML rkx = new RSAKeyToXML();
		boolean done = false;
		// Each pass clears both paths first, so a key skipped on this pass is never converted from
		// a path entered on an earlier pass.
		while(!done){
			rkx.reset();
			// The public key is asked for before the private one. Either can be skipped, and
			// convertKeys handles both being null.
			rkx.promptForPath(false);
			rkx.promptForPath(true);
			rkx.convertKeys();
			done = !rkx.promptForContinue();
		}
	}
	
	private boolean promptForContinue(){
		println(" ");
		String resp = getInput("Continue to convert RSA keys? (y/n): ");
		// Only "y" or "Y" continues. Any other answer ends the loop.
		return resp.toLowerCase().equals("y");
	}
	
	/**
	 * Prompts for the path to a private (or public) key and validates the keys
	 */
	private void promptForPath(boolean isPrivate){
		boolean pathValid = false;
		boolean dirValid = false;
		String path = null;
		String prompt;
		
		if(isPrivate){
			prompt = "Enter the fully qualified path of the ASN.1 private key (Press Enter to skip): ";
		}else{
			prompt =  "Enter the fully qualified path of the ASN.1 public key (Press Enter to skip): ";
		}
		
		while(!pathValid){
			println(" ");
			path = getInput(prompt);
			
			// Blank or whitespace-only input skips this key. The path stays null, so convertKeys
			// leaves it out.
			if(path.trim().equals("")){
				if(isPrivate){
					privatePath = null;
				}else{
					publicPath = null;
				}
				return;
			}
			
			File sourceFile = new File(path);
			if(!sourceFile.exists()){
				println("Key file '"+path+"' does not exist. Please confirm that the path is correct.");
				pathValid = false;
			}else{
				if(!validateKey(path, isPrivate)){
					pathValid = false;
				}else{
					// The output goes beside the source with ".xml" appended, e.g. /keys/pub.der
					// becomes /keys/pub.der.xml.
					File destFile = new File(path+XML_EXT);
					if(destFile.exists()){
						// Any answer but y/Y asks for the path again, so an existing XML file is
						// only replaced with consent.
						String resp = getInput(path+XML_EXT+" already exists. Overwrite? (y/n): ");
						if(!resp.toLowerCase().equals("y")){ 
							println("Please rename '"+path+XML_EXT+"' to continue with the conversion.");
							pathValid = false;				
						}else{ 
							pathValid = true;
						}
					}else{
						pathValid = true;
					}
				}	
			}		
		}
		if(isPrivate){
			privatePath = path;
		}else{
			publicPath = path;
		}
	}
	
	/**
	 * Only InvalidKeySpecException counts as a bad key and lets the user retry. Any other failure
	 * while loading ends the process with exit code -1.
	 */
	private boolean validateKey(String keyPath, boolean isPrivate){
		try{
			if(isPrivate){
				RSAEncryption.getPrivateKey(keyPath);
			}else{
				RSAEncryption.getPublicKey(keyPath);
			}
			return true;
		}catch(InvalidKeySpecException e){
			println(keyPath+" is not a valid "+(isPrivate?"private ":"public ")
							+"key. Make sure the path is correct.");
			return false;
		}catch(Exception e){
			e.printStackTrace();
			System.exit(-1);
			// Not reached after System.exit, but the compiler requires a return here.
			return false;
		}
	}
	
	private void convertKeys(){
		println(" ");
		if(publicPath==null && privatePath==null){
			println("Nothing was selected to convert.");
			return;
		}
		
		println("Converting ASN.1 RSA keys to XML");
		println("Please wait...");
		
		// One writer is reused for both files. The finally block closes it again in case a write
		// threw before close, and closing an already closed writer has no effect. A failure on the
		// public key skips the private key.
		FileWriter fw = null;
		try{
			if(publicPath!=null){
				fw = new FileWriter(publicPath+XML_EXT);
				fw.write(RSAEncryption.publicKeyAsXML(publicPath));
				fw.close();
			}
			if(privatePath!=null){
				fw = new FileWriter(privatePath+XML_EXT);
				fw.write(RSAEncryption.privateKeyAsXML(privatePath));
				fw.close();
			}
			println("RSA key to XML conversion successful!");
			if(publicPath!=null) println("Public key XML stored in: "+publicPath+XML_EXT);
			if(privatePath!=null) println("Private key XML stored in: "+privatePath+XML_EXT);
		}catch(Exception e){
			println("RSA key to XML conversion failed:");
			e.printStackTrace();
		}finally{
			try{
				if(fw!=null) fw.close();
			}catch(IOException e) {}
		}
	}
	
	private void println(String value){
		System.out.println(value);
	}
	
	private void print(String value){
		System.out.print(value);
	}
	
	private String getInput(String prompt){
		String value = "";
		try{
			System.out.print(prompt);
			value = input.readLine();
			
			// A null from readLine means input has ended. Like "q" or "Q" at any prompt, it waits
			// for one more line and then exits with -1. A path of just "q" therefore cannot be
			// entered.
			if(value == null || value.toLowerCase().equals("q")){
				println("Quitting RSA to XML conversion tool. Press Enter to exit.");
				input.readLine();
				System.exit(-1);	
			}
		}catch(IOException ex) {
			ex.printStackTrace();
			System.exit(-1);
		}
		return value;
	}
}
