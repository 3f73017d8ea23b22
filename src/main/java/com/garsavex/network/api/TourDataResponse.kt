/*
 * Parses tour elements from an XML reply into Tour objects and, when asked, writes them to the
 * core database. Each tour or list element with a full_tour_id becomes one Tour, appended to tours
 * during parsing. At endDocument the whole list is handed to the tour DAO on a background
 * coroutine, but only if saveDataToDb is set and the list is not empty.
 */
package com.garsavex.network.api

import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.models.Tour
import com.garsavex.network.TwHttpResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.xml.sax.Attributes
import java.math.BigDecimal
import java.math.RoundingMode

class TourDataResponse(
    val saveDataToDb: Boolean,
    override val request: ApiRequest<out XmlResponse>,
    httpResponse: TwHttpResponse?,
    error: Exception?
) : XmlResponse(request, httpResponse, error) {
    /**
     * Filled in document order; a full_tour_id that appears twice gives two entries.
     */
    val tours: MutableList<Tour> = mutableListOf()

    override fun newContentHandler(): SAXContentHandler {
        return object : SAXContentHandler() {
            override fun doStartElement(uri: String?, localName: String?, qName: String?, atts: Attributes?) {
                if (localName == "tour" || localName == "list") {
                    val fullTourId = parseString("full_tour_id", atts)
                    // Elements without a non-blank full_tour_id are skipped.
                    if (fullTourId.isBlank()) return

                    // A price of 12.999 becomes 1299.9 after moving the point and 1299 after
                    // rounding down. A locations_matched value of "1,x,3" gives [1, 3], because
                    // entries that are not numbers are dropped.
                    tours.add(
                        Tour(
                            fullTourId,
                            language,
                            parseInt("tour_provider_id", atts, 0),
                            parseString("id", atts),
                            parseString("name", atts),
                            parseString("description", atts),
                            parseString("category", atts),
                            parseString("image", atts),
                            // price is kept in cents
                            BigDecimal.valueOf(parseDouble("price_number", atts, 0.00)).movePointRight(2)
                                .setScale(0, RoundingMode.DOWN).toLong(),
                            parseString("url", atts),
                            parseLong("duration", atts, 0),
                            parseDouble("rating", atts, 0.0),
                            parseInt("rating_count", atts, 0),
                            parseString("available_languages", atts),
                            parseBoolean("is_highlight", atts, false),
                            parseString("locations_matched", atts).split(",").mapNotNull { x -> x.toIntOrNull() },
                            parseInt("locations_total", atts, 0)
                        )
                    )
                }
            }

            override fun endDocument() {
                if (saveDataToDb && tours.isNotEmpty()) {
                    // GlobalScope ties the write to no lifecycle, so the save runs after parsing
                    // returns and nothing here waits for it or reports its result.
                    GlobalScope.launch(Dispatchers.IO) {
                        val dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE)
                        val dao = dbHelper.getTourDao()
                        dao.create(tours)
                    }
                }
            }
        }
    }
}
