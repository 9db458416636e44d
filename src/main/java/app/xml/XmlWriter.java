/*
 * Builds XML text in a StringBuilder through chained calls and can store the result as one entry
 * of a zip stream. The constructor writes the XML declaration, then element methods append markup
 * at the current indent. Methods that leave an element open push its name onto a tag list and,
 * directly or through beginChildren, add two spaces of indent; endElement or closeElement later
 * pops the latest name and writes its close tag. Attribute methods append to whatever start tag is
 * still unterminated, so they belong between startTag or beginElement and the call that ends that
 * tag. XmlElement walks a node tree into a writer, and toBytes encodes the text as UTF-8 for
 * writeZipEntry.
 */
package app.xml;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds an XML document as text, keeping track of open tags and indentation.
 */
public class XmlWriter {
    
    /**
     * @param stream
     * @param entryName
     * @param content
     * @throws java.io.IOException
     */
    public static void writeZipEntry(final ZipOutputStream stream, final String entryName, final byte[] content) throws IOException {
        // save the document into Zip
        final ZipEntry docEntry = new ZipEntry(entryName);
        // ZipOutputStream needs putNextEntry before the data and closeEntry after it, which
        // finishes this entry so the next one can begin; the stream itself stays open for the
        // caller.
        stream.putNextEntry(docEntry);
        stream.write(content, 0, content.length);
        stream.closeEntry();
    }
    /**
     * Holds all text written so far; toString and toBytes return it unchanged.
     */
    StringBuilder buffer = new StringBuilder();
    /**
     * Stack of names of open elements whose close tags are pending; the last item is the
     * innermost.
     */
    List<String> tags = new ArrayList<String>();
    /**
     * Number of spaces written before each indented line, changed in steps of two.
     */
    private int indent = 0;

    public XmlWriter() {
        this(true);
    }

    public XmlWriter(final boolean standalone) {
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"");
        // With the default (true) the declaration ends right after the encoding; only false adds
        // standalone="no".
        if (!standalone)
            buffer.append(" standalone=\"no\"");
        buffer.append("?>\n");
    }

    private void writeIndent() {
        // Writes exactly indent spaces, so indent 4 gives four spaces and zero or a negative value
        // gives none.
        for (int i = 1; i <= indent; i++)
            buffer.append(" ");
    }

    /**
     * @return this for chaining
     */
    public XmlWriter increaseIndent() {
        indent += 2;
        return this;
    }

    /**
     * @param name
     * @return this for chaining
     */
    public XmlWriter openTag(final String name) {
        writeIndent();
        // The start tag is closed here, so no attributes can follow it; beginElement leaves the
        // tag open for attributes.
        buffer.append("<").append(name).append(">\n");
        tags.add(name);
        this.increaseIndent();
        return this;
    }

    /**
     * @param name
     * @param namespace
     * @return this for chaining
     */
    public XmlWriter openTagWithNamespace(final String name, final String namespace) {
        writeIndent();
        buffer.append("<").append(name).append(" xmlns=\"").append(namespace).append("\">\n");
        tags.add(name);
        this.increaseIndent();
        return this;
    }

    /**
     * @return list of bytes corresponding to XML content.
     */
    public byte[] toBytes() {

        // UTF-8 matches the encoding named in the declaration.
        return this.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Utility method to add an end of line to the buffer.
     * 
     * @return this for chaining
     */
    public XmlWriter newline() {
        buffer.append("\n");
        return this;
    }

    public XmlWriter floatAttribute(final String name, final float val) {
        // The float is appended in Java's default text form, so 1.5f becomes 1.5.
        buffer.append(" ").append(name).append("=\"").append(val).append("\"");
        return this;
    }

    public XmlWriter intAttribute(final String name, final int val) {
        buffer.append(" ").append(name).append("=\"").append(val).append("\"");
        return this;
    }

    public XmlWriter stringAttribute(final String name, final String val) {
        buffer.append(" ").append(name).append("=\"").append(val).append("\"");
        return this;
    }

    public XmlWriter emptyElementWithFloatAttribute(final String tagName, final String name, final float val) {
        return this.emptyElementWithAttribute(tagName, name, String.valueOf(val));
    }

    public XmlWriter emptyElementWithIntAttribute(final String tagName, final String name, final int val) {
        return this.emptyElementWithAttribute(tagName, name, String.valueOf(val));
    }

    public XmlWriter emptyElementWithAttribute(final String tagName, final String name, final String val) {
        // startTag does not push the name, which is correct here because the element is closed at
        // once with "/>"; at indent 2, emptyElementWithIntAttribute("size", "w", 3) gives two
        // spaces, <size w="3"/> and a newline.
        this.startTag(tagName);
        this.stringAttribute(name, val);
        this.closeEmptyTag();
        return this;
    }

    /**
     * Convenience method to add an attribute string to a new line and add the required indent.
     * 
     * @return this for chaining
     */
    public XmlWriter attributeOnNewLine(final String name, final String value) {
        // The attribute starts a new line at the current indent, inside the still-open start tag.
        this.newline();
        this.writeIndent();
        return this.stringAttribute(name, value);

    }

    public XmlWriter startTag(final String tagName) {
        // Unlike beginElement, the name is not recorded, so this tag must be finished with
        // closeEmptyTag or endEmptyTag; closeElement would pop some other element's name.
        this.writeIndent();
        buffer.append("<").append(tagName);
        return this;
    }

    public XmlWriter textElementWithAttribute(final String tagName, final String attrName, final String attrValue, final String text) {
        this.writeIndent();
        buffer.append("<").append(tagName);
        this.stringAttribute(attrName, attrValue);
        // Text goes in verbatim and the close tag stays on the same line.
        buffer.append(">").append(text);
        buffer.append("</").append(tagName).append(">\n");
        return this;

    }

    public XmlWriter emptyElement(final String tagName) {
        this.writeIndent();
        buffer.append("<").append(tagName).append("/>\n");
        return this;

    }

    public XmlWriter text(final String text) {
        // A null text writes nothing.
        if (text != null)
            buffer.append(text);
        return this;

    }

    public XmlWriter doubleElement(final String tagName, final double val) {
        this.writeIndent();
        buffer.append("<").append(tagName).append(">").append(val).append("</").append(tagName).append(">\n");
        return this;
    }

    public XmlWriter intElement(final String tagName, final int val) {
        this.writeIndent();
        buffer.append("<").append(tagName).append(">").append(val).append("</").append(tagName).append(">\n");
        return this;
    }

    public XmlWriter stringElement(final String tagName, final String val) {
        this.writeIndent();
        buffer.append("<").append(tagName).append(">").append(val).append("</").append(tagName).append(">\n");
        return this;
    }

    /**
     * @param stream
     * @throws IOException
     */
    public void writeZipTo(final ZipOutputStream stream, final String entryName) throws IOException {
        writeZipEntry(stream, entryName, this.toBytes());
    }

    /**
     * @param name
     * @return this for chaining
     */
    public XmlWriter beginElement(final String name) {
        // The name is pushed but indent is not raised until beginChildren or closeStartTag ends
        // the start tag.
        writeIndent();
        buffer.append("<").append(name);
        tags.add(name);
        return this;
    }

    /**
     * @return this for chaining
     */
    public XmlWriter closeEmptyTag() {
        return this.endEmptyTag(true);
    }

    @Override
    public String toString() {
        return buffer.toString();
    }

    public XmlWriter endEmptyTag(final boolean newline) {
        // Ends a tag begun with startTag; the newline is optional so callers can keep writing on
        // the same line.
        buffer.append("/>");
        if (newline)
            this.newline();
        return this;
    }

    /**
     * @return this for chaining
     */
    public XmlWriter endElement() {
        return this.closeElement(true);
    }

    public XmlWriter closeElement(final boolean indentCloseTag) {
        // Indent drops before it is written, so the close tag lines up with its open tag:
        // openTag("a") at indent 0 raises it to 2 for children, and endElement brings it back to 0
        // before writing </a>.
        this.decreaseIndent();
        if (indentCloseTag)
            this.writeIndent();
        // Calls must balance: with no open element, top is -1 and tags.get throws.
        final int top = tags.size() - 1;
        buffer.append("</").append(tags.get(top)).append(">\n");
        tags.remove(top);
        return this;
    }

    /**
     * @return this for chaining
     */
    public XmlWriter decreaseIndent() {
        indent -= 2;
        return this;
    }

    /**
     * @return this for chaining
     */
    public XmlWriter beginChildren() {
        return closeStartTag(true);
    }

    public XmlWriter closeStartTag(final boolean newline) {
        // The indent added here is what closeElement later removes.
        buffer.append(">");
        if (newline)
            this.newline();
        this.increaseIndent();
        return this;
    }

    /**
     * Tree node written by writeTo; its fields are filled in by code outside this class body.
     */
    public static class XmlElement {
        String tagName;
        private List<XmlAttribute> attributes;
        private List<XmlElement> children;
        String text;

        private static class XmlAttribute {
            String name;
            String value;

            public void writeTo(XmlWriter writer) {
                writer.stringAttribute(name, value);
            }
        }

        /**
         * @param writer
         */
        public void writeTo(XmlWriter writer) {
            final boolean useAttrs = attributes != null && attributes.size() > 0;
            // An element is complex when it has any children or a non-null text; otherwise it is
            // written as a self-closing tag.
            final boolean complex = (children != null && children.size() > 0) || text != null;

            if (complex) {
                writer.beginElement(tagName);
            } else {
                writer.startTag(tagName);
            }

            if (useAttrs) {
                for (final XmlAttribute attr : attributes) {
                    attr.writeTo(writer);
                }
            }

            if (complex) {
                // When children exist they are written and text is not.
                if (children != null) {
                    writer.beginChildren();
                    for (final XmlElement child : children) {
                        child.writeTo(writer);
                    }
                    writer.endElement();
                } else {
                    // Passing false keeps text on the start tag's line and the close tag right
                    // after it, so tag n with text x gives <n>x</n>; indent is still raised and
                    // lowered, keeping it balanced.
                    writer.closeStartTag(false);
                    writer.text(text);
                    writer.closeElement(false);
                }
            } else {
                // A node with only attributes, such as name a="1", gives <n a="1"/> followed by a
                // newline.
                writer.closeEmptyTag();
            }
        }

    }
}
