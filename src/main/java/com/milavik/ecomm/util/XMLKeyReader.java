/*
 * SAX handler that gathers the text of each child element of RSAKeyValue and turns it into the
 * matching RSA key component. startElement opens a buffer for every element except the root,
 * characters appends to it, and endElement decodes the buffer with Format.base64Decode and stores
 * the result in the field named by the element. After parsing, getPublicKey or getPrivateKey
 * builds the key with the RSA KeyFactory. The constructor flag decides which of the two returns a
 * key; the other returns null. Each instance keeps parse state in its fields, so it reads one
 * document.
 */
package com.milavik.ecomm.util;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XMLKeyReader
 *
 * SAX handler that reads an XML RSA key into a public or private key.
 */
public final class XMLKeyReader
    extends DefaultHandler
{
    private static final String HEADER =
        "%PID%";
        
    /**
     * Element names that endElement matches exactly; the comparison is case sensitive.
     */
    private static final String ROOT_ELEMENT    = "RSAKeyValue";
    private static final String MODULUS        = "Modulus";
    private static final String EXPONENT       = "Exponent";
    private static final String P              = "P";
    private static final String Q              = "Q";
    private static final String DP             = "DP";
    private static final String DQ             = "DQ";
    private static final String INVERSEQ       = "InverseQ";
    private static final String D              = "D";

    // flag that indicates whether the key being read is a public or private key
    private boolean isPublicKey = false;

    // conversion specs.
    private BigInteger modulus           = null;
    /**
     * Public exponent, used by both key kinds; the private spec takes it as its second argument.
     */
    private BigInteger exponent          = null;
    private BigInteger privateExponent   = null;
    private BigInteger primeQ            = null;
    private BigInteger primeP            = null;
    private BigInteger primeExponentP    = null;
    private BigInteger primeExponentQ    = null;
    private BigInteger crtCoefficient    = null;
    /**
     * Name of the last non-root element started; endElement uses this rather than its own name
     * argument to choose the field.
     */
    private String     currentElement    = null;
    /**
     * Non-null only between a child's start and end tags, so whitespace between tags is dropped by
     * characters().
     */
    private StringBuffer currentValue    = null;

    /**
     * Constructs a new instance of XMLKeyReader.
     *
     * @param isPublic whether or not this is a public or private key reader instance.
     *
     */
    XMLKeyReader(boolean isPublic)
    {
        isPublicKey = isPublic;
    }
    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException
    {
        String name = localName;

        // SAX gives an empty localName when namespace processing is off, so the qualified name is
        // used instead.
        if(localName.length() > 0)
            name = localName;
        else
            name = qName;

        // The root element gets no buffer; only its children carry values.
        if(!name.equals(XMLKeyReader.ROOT_ELEMENT))
        {
            currentElement = name;
            currentValue = new StringBuffer();
        }
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    public void endElement(String uri, String localName, String qName)
        throws SAXException
    {
        try
        {
            String name = localName;

            if(localName.length() > 0)
                name = localName;
            else
                name = qName;

            if(name.equals(XMLKeyReader.ROOT_ELEMENT))
            {
                // The root's end tag has no text to decode.
                return;
            }

            // If a child contains another element, the inner end tag has already cleared the
            // buffer, so this throws NullPointerException and it is reported as SAXException
            // below.
            String value = currentValue.toString();

            byte[] bValue = Format.base64Decode(value);

            // Cleared so text after this element is not collected into it.
            currentValue = null;

            // Signum 1 reads the bytes as an unsigned big-endian magnitude, so a single byte 0xFF
            // yields 255, not -1. An unrecognised element is still decoded but its value is
            // discarded.
            if(currentElement.equals(XMLKeyReader.MODULUS))
                modulus = new BigInteger(1, bValue);
            else if (currentElement.equals(XMLKeyReader.EXPONENT))
                exponent = new BigInteger(1, bValue);
            else if (currentElement.equals(XMLKeyReader.P))
                primeP = new BigInteger(1, bValue);
            else if (currentElement.equals(XMLKeyReader.Q))
                primeQ = new BigInteger(1, bValue);
            else if (currentElement.equals(XMLKeyReader.DP))
                primeExponentP = new BigInteger(1, bValue);
            else if (currentElement.equals(XMLKeyReader.DQ))
                primeExponentQ = new BigInteger(1, bValue);
            else if (currentElement.equals(XMLKeyReader.INVERSEQ))
                crtCoefficient = new BigInteger(1, bValue);
            else if (currentElement.equals(XMLKeyReader.D))
                privateExponent = new BigInteger(1, bValue);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Wrapping the error makes the parser stop and pass the failure to the caller.
            throw new SAXException(e);
        }
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    public void characters(char[] ch, int start, int length)
        throws SAXException
    {
        // A parser may deliver one element's text in several chunks; appending joins them.
        if(currentValue != null)
            currentValue.append(ch, start, length);
    }

    public PublicKey getPublicKey()
        throws Exception
    {
        PublicKey publicKey = null;

        if(isPublicKey)
        {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            publicKey = keyFactory.generatePublic(
                new RSAPublicKeySpec( modulus, exponent ));

            return publicKey;
        }
        else
        {
            return null;
        }
    }

    public PrivateKey getPrivateKey()
        throws Exception
    {
        PrivateKey privateKey = null;

        // A reader built for public keys never produces a private key.
        if(isPublicKey)
        {
            return null;
        }
        else
        {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            // The CRT spec needs all eight components, each read from the document; any not
            // present in the document is still null here.
            privateKey = keyFactory.generatePrivate(
                new RSAPrivateCrtKeySpec( modulus, exponent,
                    privateExponent, primeP, primeQ, primeExponentP,
                    primeExponentQ, crtCoefficient));

            return privateKey;
        }
    }
}
