/*
 * Turns the XML body of a ticket request into a list of Ticket objects. The SAX handler from
 * newContentHandler builds one Ticket from each ticket element's attributes, tags it with the
 * request's order number and ignores all other elements.
 */
package com.garsavex.network.api

import android.annotation.SuppressLint
import com.garsavex.activities.tickets.Ticket
import com.garsavex.network.TwHttpResponse
import java.text.SimpleDateFormat
import org.xml.sax.Attributes

class GetTicketsResponse
    (
        request : GetTicketsRequest,
        httpResponse : TwHttpResponse?,
        exception : Exception?
    )
    : XmlResponse(request, httpResponse, exception)
{
    // Exposed as a read-only List but created as an ArrayList, so the handler can cast it and
    // append.
    val tickets: List<Ticket> = ArrayList()
    val orderNumber = request.orderNumber

    // Has no explicit time zone, so an expiry of "2024-05-01" parses to midnight in the device's
    // default zone, stored as epoch milliseconds.
    @SuppressLint("SimpleDateFormat")
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd")

    override fun newContentHandler(): SAXContentHandler
    {
        return object : SAXContentHandler()
        {
            override fun doStartElement(uri: String?, localName: String?, qName: String?, atts: Attributes?)
            {
                // Matching uses localName only, and a missing duration attribute becomes 0.
                when(localName)
                {
                    "ticket" ->
                    {
                        (tickets as MutableList<Ticket>).add(Ticket(
                                parseString("barcode", atts),
                                orderNumber,
                                parseString("product_name", atts),
                                dateFormat.parse(parseString("expiry_date", atts)).time,
                                parseString("barcode_png", atts),
                                duration = parseLong("duration", atts, 0L))
                        )
                    }
                }
            }
        }
    }
}
