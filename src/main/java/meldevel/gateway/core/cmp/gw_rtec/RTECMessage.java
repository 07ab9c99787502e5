/*
 * Holds an XML message as a DOM document, which is either built empty or parsed from a stream
 * without loading the external DTD. Values are addressed by dot-separated element paths from the
 * document node: getValue reads a path's text, and setValue first creates any elements the path is
 * missing. store writes the declaration and the doctype string by hand, then the serialized DOM.
 */
package meldevel.gateway.core.cmp.gw_rtec;

import com.meldevel.util.StringUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import meldevel.gateway.core.message.GatewayMessage;

public class RTECMessage extends GatewayMessage {
	private final Document mdoc;

	private String mstrDocType;

	public RTECMessage() {
		try {
			mdoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public RTECMessage(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// The doctype names cp_request.dtd: it is not loaded
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		mdoc = factory.newDocumentBuilder().parse(in);
	}

	/**
	 * Walks the path one segment at a time and takes the first Element child with that name,
	 * skipping text and other nodes; for "cp_request.session" that is the root cp_request, then
	 * its first session child. Without bCreate, a missing segment yields null.
	 */
	private Node findNode(String strPath, boolean bCreate) {
		Node node = mdoc;
		for (String strName : strPath.split("\\.")) {
			Node child = node.getFirstChild();
			while (child != null && !(child instanceof Element && strName.equals(child.getNodeName()))) {
				child = child.getNextSibling();
			}
			if (child == null) {
				if (!bCreate) {
					return null;
				}
				// A Document takes only one element child, so all paths written must share the
				// same first segment.
				child = node.appendChild(mdoc.createElement(strName));
			}
			node = child;
		}
		return node;
	}

	public String getValue(String strPath) {
		Node node = findNode(strPath, false);
		return node == null ? null : node.getTextContent();
	}

	public void setValue(String strPath, Object value) {
		// setTextContent replaces every child of the node, so writing to a path that has child
		// elements drops them.
		findNode(strPath, true).setTextContent(StringUtil.nvl(value, ""));
	}

	public void setDocType(String strDocType) {
		mstrDocType = strDocType;
	}

	public void store(OutputStream out) throws Exception {
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + StringUtil.nvl(mstrDocType, "") + "\n");
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// The declaration is already written above, so the transformer's own is suppressed to
		// avoid a second one.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(new DOMSource(mdoc), new StreamResult(writer));
		writer.flush();
	}

	public GatewayMessage createResponse(Map mpValue) {
		return RTECReceptionist.createReponseMessage(mpValue);
	}
}
