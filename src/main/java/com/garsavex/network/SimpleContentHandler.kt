/*
 * Implements every SAX ContentHandler callback as a no-op, so subclasses override only the events
 * they need and the rest are ignored.
 */
package com.garsavex.network

import org.xml.sax.Attributes
import org.xml.sax.ContentHandler
import org.xml.sax.Locator

open class SimpleContentHandler: ContentHandler {

    /**
     * SAX may deliver one run of text across several calls, so a subclass that collects text must
     * append across them.
     */
    override fun characters(ch: CharArray?, start: Int, length: Int) {

    }

    override fun endDocument() {

    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {

    }

    override fun endPrefixMapping(prefix: String?) {

    }

    override fun ignorableWhitespace(ch: CharArray?, start: Int, length: Int) {

    }

    override fun processingInstruction(target: String?, data: String?) {

    }

    override fun setDocumentLocator(locator: Locator?) {

    }

    override fun skippedEntity(name: String?) {

    }

    override fun startDocument() {

    }

    override fun startElement(uri: String?, localName: String?, qName: String?, atts: Attributes?) {

    }

    override fun startPrefixMapping(prefix: String?, uri: String?) {

    }

}
