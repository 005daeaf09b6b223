package com.milavik.ecomm.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Converts an XML public or private key file into ASN.1 files containing the DER encoded
 * key data.
 * 
 */
public final class XMLtoRSAKey 
{
    private static final String HEADER =
        "%PID%";

    /**
     * The output name is the input path with this extension added, so keys/a.xml becomes
     * keys/a.xml.pub.
     */
    private static final String PUB_EXT         = ".pub";     //ASN.1 file extension for public keys
    private static final String PRI_EXT         = ".pri";     //ASN.1 file extension for private keys
    private static final String TYPE_PUBLIC     = "public";   //Public key type label
    private static final String TYPE_PRIVATE    = "private";  //Private key type label
    
    //path to the xml keyfile
    private String  keyPath;
    //flag indicating whether the converted key will be public or private
    private boolean isPrivate;
    //buffered reader wrapping the system input stream
    private BufferedReader input =
            new BufferedReader(new InputStreamReader(System.in));

    /**
     * Converts one key per pass until the user declines. If the output check is refused, the pass
     * restarts without asking whether to continue.
     */
    public static void main(String[] args)
    {
        XMLtoRSAKey xtr = new XMLtoRSAKey();
        
        boolean done = false;
        
        while(!done)
        {
            // Clears the previous pass's path and type so that a new pass does not reuse them.
            xtr.reset();        
            xtr.promptForPath();
            xtr.promptForIsPrivate();
            
            if(xtr.validateOutputPath())
            {
                xtr.convert();
                done = !xtr.promptForContinue();
            }
        }
    }

    /**
     * Constructs an instance of XMLtoRSAKey
     *
     */
    private XMLtoRSAKey()
    {
        println("XML to ASN.1 RSA key conversion utility V1.0 (C) 2006 Example Corp");
        println(" ");
        println("Press 'Q' at any time to quit this utility.");
        println(" ");
    }

    /**
     * Resets the keyPath and isPrivate variables.
     *
     */
    private void reset()
    {
        keyPath = null;
        isPrivate = false;
    }
    
    /**
     * Asks the user whether they would like to convert another key.
     * 
     * @return true if the user responds with "y", false otherwise.
     */
    private boolean promptForContinue()
    {
        println(" ");
        String resp = getInput("Continue to convert XML keys? (y/n): ");

        // Any answer other than y or Y counts as no; "q" has already quit inside getInput.
        return (resp.toLowerCase().equals("y")?true:false);
    }
    
    /**
     * Prompt the user for the fully qualified path to the XML key.
     * 
     */
    private void promptForPath()
    {
        String prompt   = "Enter the fully qualified path of the XML key: ";
        String path     = null;
        boolean pathValid = false;
        boolean dirValid = false; 
        
        // Repeats until the path exists. exists() is also true for a directory, which then fails
        // later when it is parsed.
        while(!pathValid)
        {
            println(" ");
            path = getInput(prompt);

            File sourceFile = new File(path);
           
            if(sourceFile.exists())
            {
                keyPath = path;
                pathValid = true;
            }
            else
            {
                println("Key file '" + path + "' does not exist. Please confirm that the path is correct.");
                pathValid = false;
            }
        }
    }
    
    /**
     * Prompt the user to specify whether or not this is a private key.
     * 
     */
    private void promptForIsPrivate()
    {
        println(" ");
        String resp = getInput("Is this a private key? (y/n): ");

        // Any answer other than y or Y selects a public key.
        isPrivate = (resp.toLowerCase().equals("y")?true: false);
    }
    
    /**
     * Validates that the output file does not already exist.
     * 
     * @return true if the output file does not exist or the user elects to overwrite it, false otherwise.
     */
    private boolean validateOutputPath()
    {
        boolean pathValid = false;
        String ext;
        
        if(isPrivate)
            ext = PRI_EXT;
        else
            ext = PUB_EXT;
            
        // This name must be built the same way as the one convert() writes to, or the overwrite
        // check tests the wrong file.
        File destFile = new File(keyPath + ext);
        
        if(destFile.exists())
        {
            String resp = getInput("Destination file " + keyPath + ext + " already exists. Overwrite? (y/n): ");
            
            // Declining sends main back to the path prompt.
            if(resp.toLowerCase().equals("y"))
                pathValid = true;
            else
            {
                println("Destination file already exists. Please rename '" + keyPath + "' and restart the conversion.");
                pathValid = false;
            }
        }
        else
            pathValid = true;
                    
        return pathValid;
            
    }
    /**
     * Performs the XML -> ASN.1 conversion by calling the appropriate key reader and writes the resulting key to an ASN.1 file.
     * 
     */
    private void convert()
    {
        FileOutputStream fos = null;
        byte[] encoded = null;
        
        try
        {
            String ext;
            String keytype;
            
            if(isPrivate)
            {
                encoded = getPrivateKey(keyPath).getEncoded();
                ext = PRI_EXT;
                keytype = TYPE_PRIVATE;
            }
            else
            {
                encoded = getPublicKey(keyPath).getEncoded();
                ext = PUB_EXT;
                keytype = TYPE_PUBLIC;
            }
            
            // An existing file is truncated and overwritten. The user agreed to this in
            // validateOutputPath.
            fos = new FileOutputStream(keyPath + ext);
            fos.write(encoded);
            fos.close();
            // Nulling fos after closing stops the finally block from closing it again.
            fos = null;

            println("XML to ASN.1 RSA key conversion successful!");
            println("ASN.1 RSA " + keytype + " key stored at " + keyPath + ext);
        }
        catch (Exception ex)
        {
            println("XML to ASN.1 RSA key conversion failed:");
            // A failed conversion does not end the program; the user is still asked whether to
            // continue.
            ex.printStackTrace();
        }
        finally
        {
            // fos is null on success or when the failure came before the file was opened. The
            // exception from closing it then is ignored.
            try {fos.close();} catch(Exception exc) {}
        }
    }

    /**
     * Retrieves an instance of a PublicKey for the XML file specified in the 
     * keyFilename parameter.
     *
     * @param keyFileName  A String specifying the XML file to read the keys from.
     *
     * @return A PublicKey object for the keys stored in keyFileName.
     *
     * @throws Exception If an error occurs in the key conversion.
     */
    private PublicKey getPublicKey(String keyFileName)
        throws Exception
    {
        XMLKeyReader handler = new XMLKeyReader(true);

        parseXMLFile(handler, keyFileName);

        return handler.getPublicKey();
    }

    /**
     * Retrieves an instance of a PrivateKey for the XML file specified in the 
     * keyFilename parameter.
     *
     * @param keyFileName  A String specifying the XML file to read the keys from.
     *
     * @return A PrivateKey object for the keys stored in keyFileName.
     *
     * @throws Exception If an error occurs in the key conversion.
     */
    private PrivateKey getPrivateKey(String keyFileName)
        throws Exception
    {
        XMLKeyReader handler = new XMLKeyReader(false);

        parseXMLFile(handler, keyFileName);

        return handler.getPrivateKey();
    }
    
    /**
     * Parses the XML file that contains the Public/Private key info and 
     * fires events to the XMLKeyReader handler.
     * 
     * @param handler An instance of XMLKeyReader.
     * @param keyFileName The fully qualified path to the key file.
     * 
     * @throws Exception
     */
    private void parseXMLFile(XMLKeyReader handler, String keyFileName)
        throws Exception
    {
        SAXParserFactory fact = SAXParserFactory.newInstance();
        // With external general and parameter entities off, the parser does not fetch files or
        // URLs referenced from the key XML.
        fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
        fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser        parser = fact.newSAXParser();
        
        parser.parse(new File(keyFileName), handler);
    }
    
    private void println(String value)
    {
        System.out.println(value);
    }
    
    private void print(String value)
    {
        System.out.print(value);
    }
    
    private String getInput(String prompt)
    {
        String value = "";
        
        try
        {
            System.out.print(prompt);
            value = input.readLine();
            
            // null means standard input has ended, and it is treated like "q". Exit status -1 is
            // seen as 255 on POSIX systems.
            if(value == null || value.toLowerCase().equals("q"))
            {
                println("Quitting XML to RSA conversion tool. Press Enter to exit.");
                // Waits for Enter before exiting; at end of input this returns null at once.
                input.readLine();
                System.exit(-1);
            }
            
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
            // An error reading the console ends the process with the same status as quitting.
            System.exit(-1);
        }
        
        return value;
    }

}
