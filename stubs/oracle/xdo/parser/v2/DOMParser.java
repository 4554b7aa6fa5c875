// Stand-in for the maker's XML DOM parser, which is not to be had: only the members that
// ExcelPreview calls, handed on to the JDK's javax.xml.parsers DOM parser.
package oracle.xdo.parser.v2;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DOMParser {
    private final DocumentBuilderFactory mFactory = DocumentBuilderFactory.newInstance();
    private XMLDocument mDocument;

    public void setPreserveWhitespace(boolean pPreserve) {
        mFactory.setIgnoringElementContentWhitespace(!pPreserve);
    }

    public void parse(InputStream pIn) throws IOException, SAXException, ParserConfigurationException {
        mDocument = new XMLDocument(mFactory.newDocumentBuilder().parse(pIn));
    }

    public XMLDocument getDocument() {
        return mDocument;
    }
}
