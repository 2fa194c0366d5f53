/*
 * Html.fromHtml helper that lets chosen tags be handled with their attributes, which
 * Html.TagHandler is never given, and for tags Html handles itself (span). Html calls handleTag
 * first for the <html> element its parser wraps around the text, before any content; from then on
 * this handler stands between the parser and Html's converter: a tag registered with registerTag
 * goes to its SpanTag with its attributes, everything else goes on to Html unchanged. As the image
 * getter it decodes data: URIs and local image files; for other sources it gives null, and Html
 * shows its placeholder.
 */
package org.obvoza.utils.CustomHtmlTag;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.util.Base64;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class HtmlTagHandler implements Html.TagHandler, Html.ImageGetter, ContentHandler {
    private final Map<String, SpanTag> _tags = new HashMap<>();
    private ContentHandler _htmlHandler;
    private Editable _output;

    public void registerTag(String tagName, SpanTag tag) {
        _tags.put(tagName.toLowerCase(Locale.ROOT), tag);
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (xmlReader.getContentHandler() != this) {
            _htmlHandler = xmlReader.getContentHandler();
            _output = output;
            xmlReader.setContentHandler(this);
        }
    }

    @Override
    public Drawable getDrawable(String source) {
        if (source == null)
            return null;
        Bitmap bitmap;
        try {
            if (source.startsWith("data:")) {
                // data:image/png;base64,<data>
                byte[] bytes = Base64.decode(source.substring(source.indexOf(',') + 1), Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } else {
                bitmap = BitmapFactory.decodeFile(source.startsWith("file://") ? source.substring(7) : source);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        if (bitmap == null)
            return null;
        Drawable drawable = new BitmapDrawable(Resources.getSystem(), bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        SpanTag tag = _tags.get(localName.toLowerCase(Locale.ROOT));
        if (tag != null)
            tag.start(_output, atts);
        else
            _htmlHandler.startElement(uri, localName, qName, atts);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        SpanTag tag = _tags.get(localName.toLowerCase(Locale.ROOT));
        if (tag != null)
            tag.end(_output);
        else
            _htmlHandler.endElement(uri, localName, qName);
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        _htmlHandler.setDocumentLocator(locator);
    }

    @Override
    public void startDocument() throws SAXException {
        _htmlHandler.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        _htmlHandler.endDocument();
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        _htmlHandler.startPrefixMapping(prefix, uri);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        _htmlHandler.endPrefixMapping(prefix);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        _htmlHandler.characters(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        _htmlHandler.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        _htmlHandler.processingInstruction(target, data);
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        _htmlHandler.skippedEntity(name);
    }
}
