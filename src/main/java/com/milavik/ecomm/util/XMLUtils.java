package com.milavik.ecomm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper methods for reading XML documents through the DOM
 */
public class XMLUtils
{
	/**
	 * Not read anywhere in this class.
	 */
	public static final String Header = "%PID%";


	/**
	 * Returns the child elements of a node in document order
	 * @param node - the parent node
	 * @return a List of the child Nodes that are elements
	 */
	public static List getChildElements(Node node)
	{
		List elements = new ArrayList();
		NodeList children = node.getChildNodes();
		for(int i=0;i<children.getLength();i++)
		{
			Node child = children.item(i);
			// Child nodes also include text, comments and processing instructions, so only element
			// nodes are kept, in document order.
			if(child.getNodeType() == Node.ELEMENT_NODE) elements.add(child);
		}

		return elements;
	}


	/**
	 * Returns the text of a node: its text and CDATA children joined together.
	 * Text inside child elements is not included.
	 * @param node - the parent node
	 * @return the text, an empty string if the node has no text
	 */
	public static String getChildText(Node node)
	{
		StringBuffer text = new StringBuffer();
		NodeList children = node.getChildNodes();
		for(int i=0;i<children.getLength();i++)
		{
			Node child = children.item(i);
			// Only direct children are read, so for <a>x<b>y</b>z</a> the result is "xz". Comments
			// and processing instructions are skipped.
			if(child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				text.append(child.getNodeValue());
			}
		}

		return text.toString();
	}


	/**
	 * Returns true if the node has at least one child element
	 * @param node - the parent node
	 */
	public static boolean hasChildElements(Node node)
	{
		NodeList children = node.getChildNodes();
		for(int i=0;i<children.getLength();i++)
		{
			if(children.item(i).getNodeType() == Node.ELEMENT_NODE) return true;
		}

		return false;
	}


	/**
	 * Returns the value of an attribute of an element
	 * @param node - the element
	 * @param name - the attribute name
	 * @return the attribute value, or null if the element has no such attribute
	 */
	public static String getAttributeValue(Node node, String name)
	{
		// getAttributes() returns null for any node that is not an element, so node must be an
		// element.
		Node attribute = node.getAttributes().getNamedItem(name);
		if(attribute == null) return null;

		return attribute.getNodeValue();
	}


	/**
	 * Reads a whole XML file
	 * @param f - the file
	 * @return the contents of the file
	 */
	public static byte[] readXMLFile(File f) throws IOException
	{
		// The array is sized from the file length at the time of the call; if the file shrinks
		// before it is read, the remaining bytes stay zero.
		byte[] data = new byte[(int)f.length()];
		FileInputStream in = new FileInputStream(f);
		try
		{
			int count = 0;
			while(count < data.length)
			{
				// read may return fewer bytes than requested, so the loop runs until the array is
				// full or the stream ends.
				int read = in.read(data, count, data.length - count);
				if(read == -1) break;
				count += read;
			}
		}
		finally
		{
			// Closed in finally so the file handle is released even when read throws.
			in.close();
		}

		return data;
	}


	/**
	 * Returns a DOM document builder.  External entities are not loaded.
	 * @param validating - true if the parser should validate documents
	 * @param namespaceAware - true if the parser should support XML namespaces
	 */
	public static DocumentBuilder getDocumentBuilder(boolean validating, boolean namespaceAware) throws ParserConfigurationException
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(validating);
		dbf.setNamespaceAware(namespaceAware);
		// Turning off external general and parameter entities keeps the parser from loading entity
		// content named in a document. setFeature throws ParserConfigurationException when the
		// parser does not support a feature.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		return dbf.newDocumentBuilder();
	}


	/**
	 * Escapes the characters &amp; &lt; &gt; &quot; and ' so that the text can be used as XML
	 * character data or as an attribute value
	 * @param s - the text
	 * @return the escaped text, null if s is null
	 */
	public static String xmlizeCharData(String s)
	{
		if(s == null) return null;

		// Sized to the input; the buffer grows when replacements make the text longer.
		StringBuffer sb = new StringBuffer(s.length());
		for(int i=0;i<s.length();i++)
		{
			char c = s.charAt(i);
			switch(c)
			{
				// Each character is replaced once, so no output is escaped twice: "a<b&c" becomes
				// "a&lt;b&amp;c".
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				// The numeric reference is read the same way by XML and HTML parsers.
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}

		return sb.toString();
	}
}
