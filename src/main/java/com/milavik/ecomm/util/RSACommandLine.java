package com.milavik.ecomm.util;

import com.milavik.ecomm.encryption.RSAEncryption;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Command line utility which prompts user for mode, data and key and then does a simple
 * RSA operation once all input has been acquired.
 *
 * The key data should include the path to either a keystore or a PEM file containing PEM
 * encoded key data of the proper type (public or private) depending on the mode.
 */
public final class RSACommandLine
{
		/**
	 * Constant used to prefix each line of trace output with.
	 */
	public static final String Header = "%PID%";

		//
		// Supported operation modes for the command line utility
		//
		private static final String OP_MODE_ENCRYPTION = "E";
		private static final String OP_MODE_DECRYPTION = "D";

		/**
		 * Used to put the default value on its own line below the prompt.
		 */
		private static final String EOL = System.getProperty("line.separator");

		//
		// Storage for command line mode, keys and data
		//
		private String opMode = null;
		private PublicKey pubK = null;
		private PrivateKey priK = null;
		private String data = null;

		private BufferedReader input = null;

		//
		// Previously supplied values, offered as defaults on later prompts
		//
		private String previousPublicKeyPath;
		/**
		 * These survive reset(), so values from a successful earlier run are offered as defaults
		 * in later ones.
		 */
		private String previousPrivateKeyPath;
		private String previousKeyStorePassword;
		private String previousAlias;
		private String previousKeyPassword;

		/**
		 * Main entry point of command line utility
		 */
		public static void main(String[] args)
		{
				RSACommandLine rcl = new RSACommandLine();
				boolean done = false;
				while (! done)
				{
						// Keys, mode and data are cleared on every pass, while the previous*
						// defaults are kept.
						rcl.reset();
						rcl.promptForOpMode();
						rcl.promptForKey();
						rcl.promptForData();
						rcl.performOp();
						done = ! rcl.promptForContinue();
				}
		}

		/**
		 * Creates a new command line utility. Sets up a buffered reader from stdin
		 * for gathering user input.
		 */
		private RSACommandLine()
		{
				input = new BufferedReader(new InputStreamReader(System.in));
				println("RSA command line utility (C) 2006 Example Corp");
				println(" ");
				println("*** THIS UTILITY SHOULD NOT BE ON PRODUCTION HARDWARE ***");
				println(" ");
				println("Press 'Q' at any time to quit this utility.");
				println(" ");
		}

		/**
		 * Resets the key storage, mode and data Strings
		 */
		private void reset()
		{
				opMode = null;
				priK = null;
				pubK = null;
				data = null;
		}

		/**
		 * Prompts the user as to whether they want to continue using this application (ie, do another op)
		 * or not. If the user enters 'Y', then true is returned, otherwise false is returned.
		 * @return true if the user wants to continue, false if they want to quit this application.
		 */
		private boolean promptForContinue()
		{
				while (true)
				{
						String resp;
						println(" ");
						try
						{
								resp = getInput("Encrypt/decrypt another value? (y/n): ");
								if (resp.trim().equalsIgnoreCase("y") || resp.trim().equalsIgnoreCase("n"))
								{
										// Only y or n, case-insensitive with surrounding spaces
										// ignored, leaves the loop; anything else asks again.
										return resp.trim().equalsIgnoreCase("y");
								}
								println("Please enter either y or n.");
						}
						catch (Exception e)
						{
								println(" ");
						}
				}
		}

		/**
		 * Prompts the user for the operation mode - encrypt or decrypt. The user
		 * input is recorded in the opMode field and is used in a limited capacity
		 * to determine which key is to be supplied - the private key in the decrypt
		 * mode or the public key in the encrypt mode. The function continues doing this
		 * until valid input has been supplied by the user.
		 */
		private void promptForOpMode()
		{
				boolean opValid = false;
				while (!opValid)
				{
						println(" ");
						try
						{
								String strMode = getInput("Enter the operation type (E to encrypt; D to decrypt): ");
								if (! strMode.trim().equalsIgnoreCase(OP_MODE_ENCRYPTION) &&
										! strMode.trim().equalsIgnoreCase(OP_MODE_DECRYPTION))
								{
										println("Please enter either E or D.");
										opValid = false;
										continue;
								}
								opMode = strMode;
								opValid = true;
						}
						catch (Exception e)
						{
								println(" ");
						}
				}
		}

		/**
		 * Prompts the user for either the public or private key depending on whether the user
		 * has specified the encryption or the decryption operation mode.
		 */
		private void promptForKey()
		{
				boolean isPrivate = opMode.equalsIgnoreCase(OP_MODE_DECRYPTION);
				boolean keyValid = false;
				while(!keyValid)
				{
						println(" ");
						String path;
						if (isPrivate)
						{
								// An empty reply takes the previous path of the same key type.
								path = getInput("Enter the fully qualified path of the private key: ", previousPrivateKeyPath);
						}
						else
						{
								path = getInput("Enter the fully qualified path of the public key: ", previousPublicKeyPath);
						}
						// Files starting with the keystore magic number are read as keystores;
						// anything else, including an unreadable path, goes to the PEM loader,
						// which reports the error.
						if (isKeyStore(path))
						{
								String keyStorePassword = getInput("Enter the keystore password: ", previousKeyStorePassword);
								String alias = getInput("Enter the alias of the key: ", previousAlias);
								String keyPassword;
								try
								{
										if (isPrivate)
										{
												// A key password is asked for only for private keys;
												// a public key comes from the keystore without one.
												keyPassword = getInput("Enter the key password: ", previousKeyPassword);
												priK = ConfigurationEncryptionHelper.getPrivateKeyFromKeyStore(path, keyStorePassword, alias, keyPassword);
												// The defaults are stored only after the key loads,
												// so a failed path or password is never offered
												// again.
												previousPrivateKeyPath = path;
												previousKeyPassword = keyPassword;
										}
										else
										{
												pubK = ConfigurationEncryptionHelper.getPublicKeyFromKeyStore(path, keyStorePassword, alias);
												previousPublicKeyPath = path;
										}
										previousKeyStorePassword = keyStorePassword;
										previousAlias = alias;
										keyValid = true;
								}
								catch (Exception ex)
								{
										println(" ");
										if (isPrivate)
										{
												println("The Private Key could not be loaded: " + ex.getMessage());
										}
										else
										{
												println("The Public Key could not be loaded: " + ex.getMessage());
										}
								}
						}
						else
            {
								try
										{
												if (isPrivate)
												{
														priK = RSAEncryption.getPrivateKey(path);
														previousPrivateKeyPath = path;
												}
												else
												{
														pubK = RSAEncryption.getPublicKey(path);
														previousPublicKeyPath = path;
												}
												keyValid = true;
										}
										catch (Exception e)
										{
												println(" ");
												if (isPrivate)
												{
														println("The Private Key could not be loaded: " + e.getMessage());
												}
												else
												{
														println("The Public Key could not be loaded: " + e.getMessage());
												}
										}
            }
				}
		}

		/**
		 * Determines whether the file at the given path is a Java keystore by checking
		 * for the 0xFEEDFEED magic number at its start.
		 */
		private boolean isKeyStore(String path)
		{
				boolean result = false;
				FileInputStream fis = null;
				try
        {
        		fis = new FileInputStream(path);
        		// The && short-circuits, so reading stops at the first byte that does not match. A
        		// file shorter than four bytes reads -1 and yields false.
        		result = (fis.read() == 0xfe &&
        							fis.read() == 0xed &&
        							fis.read() == 0xfe &&
        							fis.read() == 0xed);
        }
        catch (IOException ex)
        {
        }
        finally
        {
        		if (fis != null)
        		{
        				try
                {
                		fis.close();
                }
                catch (IOException ex)
                {
                				println(ex);
                				ex.printStackTrace();
                }
        		}
        }
				return result;
		}

		/**
		 * Prompts the user for the data to encrypt or decrypt depending on the operation mode.
		 * Any non-empty data is acceptable in this case as the user is not required to know the data
		 * type in order to use this utility.
		 */
		private void promptForData()
		{
				boolean isDecryption = opMode.equalsIgnoreCase(OP_MODE_DECRYPTION);
				boolean dataValid = false;

				while (!dataValid)
				{
						String prompt;
						if (isDecryption)
						{
								prompt = "Enter the String to be decrypted: ";
						}
						else
						{
								prompt = "Enter the String to be encrypted: ";
						}

						println(" ");
						data = getInput(prompt);
						// Only an empty reply is rejected; a reply of spaces is accepted as data.
						if (data.length() <= 0)
						{
								println("");
								println("Please enter a String to encrypt or decrypt.");
								continue;
						}
						dataValid = true;
				}
		}

		/**
		 * Determines the operation mode and then does either an encrypt or a decrypt and outputs the results.
		 */
		private void performOp()
		{
				boolean isDecryption = opMode.equalsIgnoreCase(OP_MODE_DECRYPTION);
				println(" ");
				RSAEncryption rsa = new RSAEncryption();
				if (isDecryption)
				{
						decrypt(rsa);
				}
				else
				{
						encrypt(rsa);
				}
		}

		/**
		 * Encrypts the data using the previously loaded public key, and then creates a token from the
		 * encrypted bytes and outputs that token.
		 */
		private void encrypt(RSAEncryption rsa)
		{
				try
				{
						// getBytes uses the platform default charset. The decrypted text below is
						// rebuilt with the same default, so a round trip matches only on machines
						// with the same default.
						byte[] crypt = rsa.encrypt(data.getBytes(), pubK);
						String tok = rsa.createToken(crypt);
						println("Encrypted data as an RSAEncryption token: " + tok);
				}
				catch (Exception e)
				{
						println("Encryption failed. Stack trace follows:");
						println(e);
						e.printStackTrace();
				}
		}

		/**
		 * Decrypts the previously entered encrypted String using the previously loaded private key.
		 * The encrypted String is assumed to be an RSAEncryption token.
		 * The decrypted bytes are then made into a String and displayed.
		 */
		private void decrypt(RSAEncryption rsa)
		{
				try
				{
						// The input must be a token made by createToken, as printed in encrypt
						// mode.
						byte[] crypt = rsa.parseTokenIntoBytes(data);
						byte[] clean = rsa.decrypt(crypt, priK);
						println("Decrypted data: " + new String(clean));
				}
				catch (Exception e)
				{
						println("Decryption failed. Stack trace follows:");
						println(e);
						e.printStackTrace();
				}
		}

		/**
		 * Prints the value to System.out followed by an end of line character.
		 */
		private void println(Object value)
		{
				System.out.println(value);
		}

		/**
		 * Prints the value to System.out. No end of line character is printed following this print.
		 */
		private void print(Object value)
		{
				System.out.print(value);
		}

		/**
		 * Prompts the user for data using the specified prompt, without a default value.
		 * @param prompt user prompt.
		 * @return the String entered by the user.
		 */
		private String getInput(String prompt)
		{
				return getInput(prompt, null);
		}

		/**
		 * Prompts the user for an input with the specified prompt and an optional default value.
		 * A default value of null means that no default is available.
		 * @param prompt user prompt
		 * @param previous optional default value
		 * @return the String supplied by the user. If the default value is selected, then a
		 * non-null String will be returned under normal conditions.
		 */
		private String getInput(String prompt, String previous)
		{
				String value = "";

				try
				{
						if (previous != null)
						{
								// Example: "Enter the alias of the key: " followed by a new line
								// and "(Default=abc) ".
								prompt = prompt + EOL + "(Default=" +  previous + ") ";
						}

						print(prompt);
						value = input.readLine();
						if (value == null)
						{
								// End of input is treated as an empty reply, so this method never
								// returns null.
								value = "";
						}

						if (previous != null && value.length() == 0)
						{
								// An empty reply takes the default when one exists.
								value = previous;
						}

						// "q" in either case quits from any prompt, so it cannot be used as data,
						// a path or a password.
						if (value.toLowerCase().equals("q"))
						{
								println("Quitting RSA command line tool. Press Enter to exit.");
								input.readLine();
								// The process exits with status -1 after one more line is read,
								// both here and when stdin fails below.
								System.exit(-1);
						}
				}
				catch (IOException ex)
				{
						println(ex);
						ex.printStackTrace();
						System.exit(-1);
				}
				return value;
		}
}
