// Stand-in for the maker's parsed XML document, which is not to be had: holds the JDK's
// org.w3c.dom.Document that DOMParser made.
package oracle.xdo.parser.v2;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLDocument {
    private final Document mDocument;

    XMLDocument(Document pDocument) {
        mDocument = pDocument;
    }

    public Element getDocumentElement() {
        return mDocument.getDocumentElement();
    }
}
