/*
 * Parses the stream into a DOM with external general and parameter entities and external DTD
 * loading switched off, and wraps the root element in a ProductTree. Parser and configuration
 * errors become an XmlParseException carrying the original message; I/O errors pass through
 * unchanged.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.SAXException;

final class XmlReader {
	private final InputStream in;

	XmlReader(@NotNull InputStream in) {
		this.in = in;
	}

	@NotNull ProductTree read() throws IOException, XmlParseException {
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Only the document element is kept; the stream is not closed here.
			return new ProductTree(new XmlElement(factory.newDocumentBuilder().parse(in).getDocumentElement()));
		}
		catch (SAXException | ParserConfigurationException e) {
			throw new XmlParseException(e.getMessage(), e);
		}
	}
}
