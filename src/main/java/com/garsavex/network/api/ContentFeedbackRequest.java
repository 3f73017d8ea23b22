/*
 * Turns a user's feedback about a point of interest into an XML document and sends it as a POST
 * body, with the user's email as a query parameter. The constructor first scans the items for a
 * closed status. It then walks them again, mapping each item type to root attributes or to title
 * and fact child elements that carry the original and corrected values. A default Transformer
 * writes the finished DOM to a string, which becomes a UTF-8 text/xml body. All the work happens
 * at construction, and the getters only return the inputs.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.activities.placedetail.poi.feedback.ClosedStatusItem;
import com.garsavex.activities.placedetail.poi.feedback.CoordinatesItem;
import com.garsavex.activities.placedetail.poi.feedback.FactItem;
import com.garsavex.activities.placedetail.poi.feedback.PendingPoiFeedback;
import com.garsavex.activities.placedetail.poi.feedback.PhotosItem;
import com.garsavex.activities.placedetail.poi.feedback.PoiFeedbackItem;
import com.garsavex.activities.placedetail.poi.feedback.PoiFeedbackItemType;
import com.garsavex.models.Language;
import com.garsavex.network.TextBody;
import com.garsavex.network.TwHttpResponse;

import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kotlin.text.Charsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContentFeedbackRequest extends ApiRequest<ContentFeedbackResponse> {

    private final int locationId;
    private final int guideId;
    private final String userEmail;
    /**
     * Kept as passed and returned as is by getItems.
     */
    private final List<PoiFeedbackItem> items;


    private static final String ELEMENT_CONTENT_FEEDBACK = "content_feedback";
    private static final String ELEMENT_TITLE = "title";
    private static final String ELEMENT_FACTS = "facts";
    private static final String ELEMENT_FACT = "fact";

    private static final String ATTRIBUTE_LOCATION_ID = "location_id";
    private static final String ATTRIBUTE_LANGUAGE = "language";
    private static final String ATTRIBUTE_CLOSED = "closed";
    private static final String ATTRIBUTE_COVER_PHOTO_INCORRECT = "cover_photo_incorrect";
    private static final String ATTRIBUTE_LATITUDE = "latitude";
    private static final String ATTRIBUTE_LONGITUDE = "longitude";
    private static final String ATTRIBUTE_COMMENT = "comment";
    private static final String ATTRIBUTE_UPLOAD_MEDIA_ID = "upload_media_id";

    private static final String ATTRIBUTE_CONTENT_SOURCE_ID = "content_source_id";
    private static final String ATTRIBUTE_ORIGINAL_VALUE = "original_value";
    private static final String ATTRIBUTE_CORRECTED_VALUE = "corrected_value";

    private static final String ATTRIBUTE_TYPE_ID = "type_id";
    private static final String ATTRIBUTE_GUIDE_ID = "guide_id";

    public ContentFeedbackRequest(PendingPoiFeedback feedback, Context context) {
        this(feedback.getLocationId(), feedback.getGuideId(), feedback.getUserEmail(), feedback.getItems(), context, feedback.getLanguage());
    }

    public ContentFeedbackRequest(int locationId,
                                  int guideId,
                                  String userEmail,
                                  List<PoiFeedbackItem> items,
                                  Context context,
                                  Language language) {
        super(context, language);

        this.locationId = locationId;
        this.guideId = guideId;
        this.userEmail = userEmail;
        this.items = items;

        // The email is sent in the query string, not in the XML body.
        addQueryParam("user_email", userEmail);

        addHeader("Content-Type", "text/xml");

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // Parser setup errors are rethrown unchecked, so construction fails instead of
            // producing a request without a body.
            throw new RuntimeException(e);
        }


        // Scanned first because the CLOSED_STATUS item may come after title, fact, coordinate or
        // photo items, and its value changes how those are written; only the first such item
        // counts. For example, items [TITLE changed, CLOSED_STATUS closed] give closed = true, so
        // no title element is written even though the title came first.
        boolean closed = false;
        for (PoiFeedbackItem item : items) {
            if (item.itemType == PoiFeedbackItemType.CLOSED_STATUS) {
                closed = ((ClosedStatusItem)item).isClosed();
                break;
            }
        }

        Document doc = db.newDocument();

        Element root = doc.createElement(ELEMENT_CONTENT_FEEDBACK);
        // The root always carries the location id, language and guide id, even when no item
        // changes anything.
        root.setAttribute(ATTRIBUTE_LOCATION_ID, String.valueOf(locationId));
        root.setAttribute(ATTRIBUTE_LANGUAGE, language.getKey());
        root.setAttribute(ATTRIBUTE_GUIDE_ID, String.valueOf(guideId));
        doc.appendChild(root);
        // Created lazily, so the facts wrapper appears only when at least one fact is written, and
        // only once however many facts follow.
        Element facts = null;

        for (PoiFeedbackItem item : items) {
            Element main = null; // the top-level element with a ui text content (title, fact) that will house the edit attributes below

            // Item types without a case here add nothing to the document.
            switch (item.itemType) {
                case CLOSED_STATUS:
                    // Written as the item's string value whether the place is closed or not.
                    root.setAttribute(ATTRIBUTE_CLOSED, item.getValue());
                    break;
                case ADDITIONAL_NOTES:
                    // additional notes is not really an edit and is transferred directly via attribute
                    root.setAttribute(ATTRIBUTE_COMMENT, item.getValue());
                    break;

                // editable items below
                case TITLE:
                    // A title is sent only when it changed to a non-empty value and the place is
                    // not reported closed.
                    if (!closed && item.isChanged() && !item.isChangedToEmpty()) {
                        main = doc.createElement(ELEMENT_TITLE);
                        root.appendChild(main);
                    }
                    break;
                case COORDINATES:
                    CoordinatesItem coordinatesItem = (CoordinatesItem) item;
                    // Once a COORDINATES item exists, both coordinate attributes are always
                    // present; they hold an empty string when the position is unchanged or the
                    // place is closed.
                    root.setAttribute(ATTRIBUTE_LATITUDE, item.isChanged() && !closed ? String.valueOf(coordinatesItem.getLatitude()) : "");
                    root.setAttribute(ATTRIBUTE_LONGITUDE, item.isChanged() && !closed ? String.valueOf(coordinatesItem.getLongitude()) : "");

                    break;
                case FACT:
                    if (!closed && item.isChanged() && !item.isChangedToEmpty()) {
                        if (facts == null) {
                            facts = doc.createElement(ELEMENT_FACTS);
                            root.appendChild(facts);
                        }
                        main = doc.createElement(ELEMENT_FACT);
                        facts.appendChild(main);
                        // The fact's type id tells the server which fact the corrected value
                        // belongs to.
                        main.setAttribute(ATTRIBUTE_TYPE_ID, String.valueOf(((FactItem) item).factType.id));
                    }
                    break;
                case PHOTOS:
                    PhotosItem photos = (PhotosItem) item;
                    // When the place is closed, "0" is always sent; otherwise "1" means the cover
                    // photo was flagged as incorrect.
                    root.setAttribute(ATTRIBUTE_COVER_PHOTO_INCORRECT, closed ? "0" : (photos.isCoverPhotoIncorrect() ? "1" : "0"));
                    // An upload media id of 0 leaves the attribute out.
                    if (photos.getUploadMediaId() != 0) {
                        root.setAttribute(ATTRIBUTE_UPLOAD_MEDIA_ID, String.valueOf(photos.getUploadMediaId()));
                    }
                    break;
            }

            // Only title and fact elements get here; every other type leaves main null and writes
            // its data on the root instead.
            if (main != null) {
                main.setAttribute(ATTRIBUTE_CONTENT_SOURCE_ID, String.valueOf(item.contentSourceId));
                main.setAttribute(ATTRIBUTE_ORIGINAL_VALUE, item.originalValue);
                main.setAttribute(ATTRIBUTE_CORRECTED_VALUE, item.getValue());
            }
        }

        DOMSource domSource = new DOMSource(doc);
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer;
        try {
            // A Transformer created without a stylesheet copies the DOM unchanged to the writer.
            transformer = tf.newTransformer();
        } catch (TransformerConfigurationException e) {
            throw new RuntimeException(e);
        }
        try {
            transformer.transform(domSource, result);
        } catch (TransformerException e) {
            // Serialization errors are rethrown unchecked, like the parser setup errors above.
            throw new RuntimeException(e);
        }
        String xmlString = writer.toString();
        // The body is declared as text/xml in UTF-8, matching the header added earlier.
        setRequestBody(new TextBody(xmlString, "text/xml", Charsets.UTF_8));
    }

    @NotNull
    @Override
    protected String getHttpMethod() {
        return "POST";
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_content_feedback;
    }

    @NotNull
    @Override
    public ContentFeedbackResponse buildResponse(@Nullable TwHttpResponse httpResponse, @Nullable Exception error) {
        return new ContentFeedbackResponse(this, httpResponse, error);
    }

    public int getLocationId() {
        return locationId;
    }

    public int getGuideId() {
        return guideId;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public List<PoiFeedbackItem> getItems() {
        return items;
    }
}
