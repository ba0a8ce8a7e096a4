/*
 * Parses an XML string into a DOM once, then walks it by element name using a stack of entered
 * nodes. The Document sits at the bottom of the stack, so the first enterElement or nextChild call
 * must name the root element. Text lookups read an attribute of the top node or its first matching
 * child element. nextChild pushes each child it returns, and the next call pops back past that
 * child before moving on to its next sibling.
 */
package com.galrelin.common.serialize.xml;

import com.galrelin.common.serialize.Reader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/** A Reader over an XML text; it starts at the document, so the root is entered by name. */
public class XmlStringReader extends Reader
{
    /**
     * The top is the current node; the Document stays at the bottom and is never popped.
     */
    private final Deque<Node> path = new ArrayDeque<Node>();

    public XmlStringReader(String xml) throws SAXException
    {
        try
        {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // DefaultHandler ignores warnings and recoverable errors, but a fatal error still
            // throws SAXException.
            builder.setErrorHandler(new DefaultHandler());
            path.push(builder.parse(new InputSource(new StringReader(xml))));
        }
        catch (ParserConfigurationException | IOException e)
        {
            // Setup and read failures are wrapped so that the constructor throws only
            // SAXException.
            throw new SAXException(e);
        }
    }

    private static Element next(Node node, String name)
    {
        // Scans node and the siblings after it for the first Element with the given tag, or for
        // any Element when name is null; text and comment nodes are skipped.
        for (; node != null; node = node.getNextSibling())
            if (node instanceof Element && (name == null || name.equals(((Element) node).getTagName())))
                return (Element) node;
        return null;
    }

    @Override
    protected String text(String name, boolean attribute)
    {
        Node current = path.peek();
        if (attribute)
            return current instanceof Element && ((Element) current).hasAttribute(name) ? ((Element) current).getAttribute(name) : null;
        Element child = next(current.getFirstChild(), name);
        // Returns all text inside the first matching child, including text in nested elements.
        return child == null ? null : child.getTextContent();
    }

    @Override
    public boolean enterElement(String name)
    {
        Element child = next(path.peek().getFirstChild(), name);
        if (child != null) path.push(child);
        return child != null;
    }

    @Override
    public void leaveElement()
    {
        // Size 1 means only the Document is left.
        if (path.size() == 1) throw new IllegalStateException("No element entered");
        path.pop();
    }

    @Override
    public Object nextChild(Object cursor, String name)
    {
        Node from;
        if (cursor == null) from = path.peek().getFirstChild();
        else
        {
            while (path.size() > 1 && path.pop() != cursor);
            from = ((Node) cursor).getNextSibling();
        }
        Element child = next(from, name);
        if (child != null) path.push(child);
        return child;
    }
}
