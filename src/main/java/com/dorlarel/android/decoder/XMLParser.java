/*
 * Parses an XML string once into a DOM in the constructor and then reads or edits text values by
 * tag name. The getters look up elements anywhere in the document and return the value of each
 * element's first child node. updateSubNameValue changes the tree in place, and getXmlString
 * serializes the current tree. If parsing fails, the error is printed and doc stays null, so the
 * lookup methods then throw NullPointerException.
 */
package com.dorlarel.android.decoder;

import android.util.Log;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLParser {

			public static final String TAG = "XMLParser";
			
			Document doc = null;
			/**
			 * Each instance has its own factory, so the feature settings in the constructor affect
			 * only this parser.
			 */
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			String xmlInput = null;

			/**
			 * Parse errors are printed rather than thrown, so the caller cannot tell from
			 * construction whether doc was built.
			 */
			public XMLParser(String xmlInputString) {
				// do not resolve external entities; ignored where the parser lacks these features
				try {
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}
				dbf.setExpandEntityReferences(false);
				try {
					DocumentBuilder db = dbf.newDocumentBuilder();
					InputSource is = new InputSource();
					is.setCharacterStream(new StringReader(xmlInputString));
					doc = db.parse(is);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public String getSingleValueFromXML(String item) {
				// getElementsByTagName searches the whole tree in document order, so the first
				// match at any depth wins.
				NodeList elmntLst = doc.getElementsByTagName(item);
				String retval = null;
				// A tag that does not occur gives an empty list and a null result.
				if(elmntLst == null || elmntLst.getLength() == 0)
				{
					
				}
				else
				{
					Element fstElmnt = (Element) elmntLst.item(0);
					NodeList fstNm = fstElmnt.getChildNodes();
					// For <port>80</port> this returns "80"; an element whose first child is
					// itself an element yields null, and an empty element throws
					// NullPointerException.
					retval = fstNm.item(0).getNodeValue();
				}
				return retval;
			}

			/**
			 * Gives the same result as getSingleValueFromXML.
			 */
			public String getXmlValue(String item) {
				return getSingleValueFromXML(item);
			}

			/**
			 * Follows the same first-child rule, applied to a node the caller already holds.
			 */
			public String getFirstValue(Node targetNode) {
				return targetNode.getChildNodes().item(0).getNodeValue();
			}

			/**
			 * Logs the names of the root's direct children, then the parent, name and text of each
			 * videoCodecType element.
			 */
			public void showXmls() {
				Element root = doc.getDocumentElement();
				Log.d(TAG, "Node name for root is " + root.getNodeName());
				NodeList list = root.getChildNodes();

				for (int i = 0; i < list.getLength(); i++) {
					Node n = list.item(i);
					Log.d(TAG, "Node name for " + i + " is " + n.getNodeName());
				}

				list = doc.getElementsByTagName("videoCodecType");
				for (int i = 0; i < list.getLength(); i++) {
					Node n = list.item(i);
					Log.d(TAG, "Node parent for " + i + " is "
							+ n.getParentNode().getNodeName());
					Log.d(TAG, "Node name for " + i + " is " + n.getNodeName());
					Log.d(TAG, "Node value for " + i + " is "
							+ n.getChildNodes().item(0).getNodeValue());
				}

			}

			/**
			 * order is a zero-based index among all elements with that name across the document;
			 * an index out of range makes item return null, which then throws.
			 */
			public String getSubNameValue(String NodeName, int order) {
				Node node = doc.getElementsByTagName(NodeName).item(order)
						.getChildNodes().item(0);

				return node.getNodeValue();
			}

			public void updateSubNameValue(String NodeName, int order, String Value) {
				Node node = doc.getElementsByTagName(NodeName).item(order)
						.getChildNodes().item(0);
				// When the first child is a text node, this replaces its text, and the change
				// appears in a later getXmlString.
				node.setNodeValue(Value);
			}
			
			public String getNameValue(String[] nameTree) {

				return null;
			}

			public String getXmlString() {

				StringWriter sw = new StringWriter();
				TransformerFactory tf = TransformerFactory.newInstance();
				DOMSource source = new DOMSource(doc);
				StreamResult result = new StreamResult(sw);

				Transformer transformer;
				try {
					// A Transformer created without a stylesheet copies the DOM unchanged; if
					// transform fails, whatever was written so far is returned, which may be
					// empty.
					transformer = tf.newTransformer();
					transformer.transform(source, result);
				} catch (TransformerException e) {
					e.printStackTrace();
				}
				return sw.toString();

			}
}
