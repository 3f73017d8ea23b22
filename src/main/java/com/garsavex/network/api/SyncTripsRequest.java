/*
 * Uploads local trip data for cloud sync. The constructor turns five lists (place lists, their
 * data, items, item data and list-to-item links) into a DOM tree under a sync root. It serializes
 * the tree with an identity Transformer and sets the result as a UTF-8 text/xml POST body. Each
 * non-empty list becomes a wrapper element with one child per entity, in list order, while empty
 * lists add nothing. Timestamps are sent as whole seconds and booleans as 1 or 0, and all the work
 * happens at construction, including XML failures, which are thrown as RuntimeException.
 */
package com.garsavex.network.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.garsavex.R;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListData;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListToPlaceListItem;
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

/**
 * Each instance holds one fully built request body; nothing is serialized later.
 */
public class SyncTripsRequest extends ApiRequest<SyncTripsResponse> {

    /**
     * Attribute and element names used in the sync XML. The ones that are not private are visible
     * to other classes in this package.
     */
    static final String ATTRIBUTE_PL_ID = "pl_id";
    static final String ATTRIBUTE_NAME = "name";
    static final String ATTRIBUTE_COLOR = "color";
    static final String ATTRIBUTE_CREATED = "created";
    static final String ATTRIBUTE_GUIDE_ID = "guide_id";
    static final String ATTRIBUTE_IS_DELETED = "is_deleted";
    static final String ATTRIBUTE_LANGUAGE = "language";
    private static final String ATTRIBUTE_MODIFIED = "modified";
    static final String ATTRIBUTE_SEQUENCE = "sequence";
    static final String ATTRIBUTE_TYPE_ID = "type_id";
    static final String ATTRIBUTE_USER_ID = "user_id";
    static final String ATTRIBUTE_VALUE = "value";
    static final String ATTRIBUTE_LAST_SYNCED = "last_synced";
    static final String ATTRIBUTE_PLI_ID = "pli_id";
    static final String ATTRIBUTE_PL_TO_PLI_ID = "pl_to_pli_id";
    static final String ATTRIBUTE_PLI_DATA_ID = "pli_data_id";

    /**
     * Wrapper elements use the plural name and hold children of the singular type; for example,
     * pls holds pl elements.
     */
    static final String ELEMENT_PL = "pl";
    static final String ELEMENT_PL_DATA = "pl_data";
    static final String ELEMENT_PLI = "pli";
    private static final String ELEMENT_PLS = "pls";
    static final String ELEMENT_PLI_DATA = "pli_data";
    private static final String ELEMENT_PLIS = "plis";
    private static final String ELEMENT_PL_TO_PLIS = "pl_to_plis";
    private static final String ELEMENT_PLI_DATAS = "pli_datas";
    private static final String ELEMENT_PL_DATAS = "pl_datas";
    static final String ELEMENT_PL_TO_PLI = "pl_to_pli";
    private static final String ELEMENT_SYNC = "sync";
    private static final String ATTRIBUTE_CURRENT_TIME = "current_time";

    /**
     * The parameter order differs from the output order: item data comes last in the parameters
     * but is written before the list-to-item links. Every list must be non-null, since size() is
     * called on each one.
     */
    public SyncTripsRequest(List<PlaceList> placeLists, List<PlaceListData> placeListDatas,
                            List<PlaceListItem> placeListItems, List<PlaceListToPlaceListItem> placeListToPlaceListItems,
                            List<PlaceListItemData> placeListItemDatas, long lastSynced, boolean triggeredByPush,
                            Context context, Language language, int guideId) {
        super(context, language);

        addQueryParam("app_identifier", "com.garsavex");
        addQueryParam("ua_hash", DeviceInfo.getInstance().getUaHash());
        addQueryParam("market_id", context.getResources().getInteger(R.integer.market_id));
        // The push flag is sent as the string 1 or 0.
        addQueryParam("triggered_by_push", triggeredByPush ? "1" : "0");
        addQueryParam("guide_id", guideId);

        // The body is raw XML, not form data, so the content type is set here as well as on the
        // TextBody below.
        addHeader("Content-Type", "text/xml");

        // Syncing
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

        DocumentBuilder db;
        try {
            // A builder with default settings is enough here because it only creates an empty
            // Document and never parses any input.
            db = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // If there's a problem with the configuration this is a programmer error
            throw new RuntimeException(e);
        }

        Document doc = db.newDocument();
        // sync is the single document root, and every wrapper element is appended to it.
        Element sync = doc.createElement(ELEMENT_SYNC);
        doc.appendChild(sync);
        // lastSynced is written exactly as passed, without the division by 1000 applied to the
        // entity timestamps.
        sync.setAttribute(ATTRIBUTE_LAST_SYNCED, String.valueOf(lastSynced));

        // tmpSize is reused for each list. A size of zero skips both the wrapper element and its
        // loop.
        int tmpSize = placeLists.size();
        if (tmpSize > 0) {
            Element pls = doc.createElement(ELEMENT_PLS);
            sync.appendChild(pls);

            for (int i = 0; i < tmpSize; i++) {
                PlaceList placeList = placeLists.get(i);
                Element pl = doc.createElement(ELEMENT_PL);
                pls.appendChild(pl);

                // Ids are written with toString, so their text form depends on the id type.
                pl.setAttribute(ATTRIBUTE_PL_ID, placeList.getPlaceListId().toString());
                pl.setAttribute(ATTRIBUTE_NAME, placeList.getName());
                // Integer.toHexString prints the color as unsigned hex without padding: 0xFF3366CC
                // gives #ff3366cc, while 0x0000FF00 gives #ff00.
                pl.setAttribute(ATTRIBUTE_COLOR, "#" + Integer.toHexString(placeList.getColor()));
                // Millisecond dates are cut to seconds by integer division; for example, 1500999
                // ms becomes 1500.
                pl.setAttribute(ATTRIBUTE_CREATED, String.valueOf(placeList.getCreatedDate().getTime() / 1000));
                pl.setAttribute(ATTRIBUTE_GUIDE_ID, String.valueOf(placeList.getGuideId()));
                // Booleans become 1 or 0, the same form used for is_deleted on every element type.
                pl.setAttribute(ATTRIBUTE_IS_DELETED, String.valueOf(placeList.isDeleted() ? 1 : 0));
                // The language is sent by its key. The modified time follows the same seconds rule
                // as created.
                pl.setAttribute(ATTRIBUTE_LANGUAGE, placeList.getLanguage().getKey());
                pl.setAttribute(ATTRIBUTE_MODIFIED, String.valueOf(placeList.getModifiedDate().getTime() / 1000));
                pl.setAttribute(ATTRIBUTE_SEQUENCE, String.valueOf(placeList.getSequence()));
                pl.setAttribute(ATTRIBUTE_TYPE_ID, String.valueOf(placeList.getTypeId()));
                pl.setAttribute(ATTRIBUTE_USER_ID, String.valueOf(placeList.getUserId()));
            }
        }

        tmpSize = placeListDatas.size();
        if (tmpSize > 0) {
            Element placeListDatasElement = doc.createElement(ELEMENT_PL_DATAS);
            sync.appendChild(placeListDatasElement);

            for (int i = 0; i < tmpSize; i++) {
                PlaceListData placeListData = placeListDatas.get(i);
                Element placeListDataElement = doc.createElement(ELEMENT_PL_DATA);
                placeListDatasElement.appendChild(placeListDataElement);

                // pl_data has no id of its own and points to its owning list through that list's
                // pl_id.
                placeListDataElement.setAttribute(ATTRIBUTE_PL_ID, placeListData.getPlaceList().getPlaceListId().toString());
                placeListDataElement.setAttribute(ATTRIBUTE_IS_DELETED, String.valueOf(placeListData.isDeleted() ? 1 : 0));
                placeListDataElement.setAttribute(ATTRIBUTE_TYPE_ID, String.valueOf(placeListData.getTypeId()));
                placeListDataElement.setAttribute(ATTRIBUTE_VALUE, placeListData.getValue());
                placeListDataElement.setAttribute(ATTRIBUTE_MODIFIED, String.valueOf(placeListData.getModifiedDate().getTime() / 1000));
            }
        }

        tmpSize = placeListItems.size();
        if (tmpSize > 0) {
            Element plis = doc.createElement(ELEMENT_PLIS);
            sync.appendChild(plis);

            for (int i = 0; i < tmpSize; i++) {
                PlaceListItem placeListItem = placeListItems.get(i);
                Element pli = doc.createElement(ELEMENT_PLI);
                plis.appendChild(pli);

                // Item elements carry only the id, deletion flag, modified time and type.
                pli.setAttribute(ATTRIBUTE_PLI_ID, placeListItem.getPlaceListItemId().toString());
                pli.setAttribute(ATTRIBUTE_IS_DELETED, String.valueOf(placeListItem.isDeleted() ? 1 : 0));
                pli.setAttribute(ATTRIBUTE_MODIFIED, String.valueOf(placeListItem.getModifiedDate().getTime() / 1000));
                pli.setAttribute(ATTRIBUTE_TYPE_ID, String.valueOf(placeListItem.getTypeId()));
            }
        }

        tmpSize = placeListItemDatas.size();
        if (tmpSize > 0) {
            Element placeListItemDatasElement = doc.createElement(ELEMENT_PLI_DATAS);
            sync.appendChild(placeListItemDatasElement);

            for (int i = 0; i < tmpSize; i++) {
                PlaceListItemData placeListItemData = placeListItemDatas.get(i);
                Element placeListItemDataElement = doc.createElement(ELEMENT_PLI_DATA);
                placeListItemDatasElement.appendChild(placeListItemDataElement);

                // Item data carries its own id plus the pli_id of the item it belongs to.
                placeListItemDataElement.setAttribute(ATTRIBUTE_PLI_DATA_ID, placeListItemData.getPlaceListItemDataId().toString());
                placeListItemDataElement.setAttribute(ATTRIBUTE_PLI_ID, placeListItemData.getPlaceListItem().getPlaceListItemId().toString());
                placeListItemDataElement.setAttribute(ATTRIBUTE_IS_DELETED, String.valueOf(placeListItemData.isDeleted() ? 1 : 0));
                placeListItemDataElement.setAttribute(ATTRIBUTE_TYPE_ID, String.valueOf(placeListItemData.getTypeId()));
                placeListItemDataElement.setAttribute(ATTRIBUTE_VALUE, placeListItemData.getValue());
                placeListItemDataElement.setAttribute(ATTRIBUTE_MODIFIED, String.valueOf(placeListItemData.getModifiedDate().getTime() / 1000));
            }
        }

        tmpSize = placeListToPlaceListItems.size();
        if (tmpSize > 0) {
            Element plToPlisElement = doc.createElement(ELEMENT_PL_TO_PLIS);
            sync.appendChild(plToPlisElement);

            for (int i = 0; i < tmpSize; i++) {
                PlaceListToPlaceListItem listToItem = placeListToPlaceListItems.get(i);
                Element listToItemElement = doc.createElement(ELEMENT_PL_TO_PLI);
                plToPlisElement.appendChild(listToItemElement);

                // Each link carries its own id, the ids of the list and the item it joins, a
                // deletion flag and a sequence value.
                listToItemElement.setAttribute(ATTRIBUTE_PL_TO_PLI_ID, listToItem.getPlaceListToPlaceListItemId().toString());
                listToItemElement.setAttribute(ATTRIBUTE_PL_ID, listToItem.getPlaceList().getPlaceListId().toString());
                listToItemElement.setAttribute(ATTRIBUTE_PLI_ID, listToItem.getPlaceListItem().getPlaceListItemId().toString());
                listToItemElement.setAttribute(ATTRIBUTE_IS_DELETED, String.valueOf(listToItem.isDeleted() ? 1 : 0));
                listToItemElement.setAttribute(ATTRIBUTE_SEQUENCE, String.valueOf(listToItem.getSequence()));
                listToItemElement.setAttribute(ATTRIBUTE_MODIFIED, String.valueOf(listToItem.getModifiedDate().getTime() / 1000));
            }
        }

        // current_time is taken after all entities are added, just before serialization, in whole
        // seconds.
        sync.setAttribute(ATTRIBUTE_CURRENT_TIME, String.valueOf(System.currentTimeMillis() / 1000));

        // create string from xml tree
        DOMSource source = new DOMSource(doc);
        // The DOM tree is written to an in-memory StringWriter so the full XML text is available
        // for the body.
        StringWriter stringWriter = new StringWriter();
        StreamResult result = new StreamResult(stringWriter);
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer;
        try {
            // newTransformer with no stylesheet gives an identity transform, which copies the tree
            // unchanged to the output.
            transformer = factory.newTransformer();
        } catch (TransformerConfigurationException e) {
            // If there's a problem with the configuration this is a programmer error
            throw new RuntimeException(e);
        }
        try {
            // A serialization failure is rethrown unchecked, so construction fails rather than
            // sending a partial body.
            transformer.transform(source, result);
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        }

        // The serialized string becomes the request body, tagged text/xml and encoded as UTF-8.
        setRequestBody(new TextBody(stringWriter.toString(), "text/xml", Charsets.UTF_8));
    }

    @NotNull
    @Override
    protected String getHttpMethod() {
        // POST, because the XML document travels in the body.
        return "POST";
    }

    @Override
    protected int getMethodNameResourceId() {
        // Resource that names the remote sync method.
        return R.string.network_api_tripcloud_sync_trips;
    }

    @NonNull
    @Override
    public SyncTripsResponse buildResponse(@Nullable TwHttpResponse response, @Nullable Exception exception) {
        // Wraps the raw reply or exception in a SyncTripsResponse tied to this request.
        return new SyncTripsResponse(this, response, exception);
    }
}
