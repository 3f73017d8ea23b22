/*
 * Turns a sync XML reply into five flat lists of place-list records and a last-synced value.
 * XmlResponse.parse drives the anonymous handler from newContentHandler. The base startElement
 * reads the root attributes, then doStartElement builds one record for each known element and
 * appends it to the matching list. Links between records are new objects that carry only a UUID,
 * not the instances held in the other lists, so callers must join records by id. The getters
 * return the lists themselves, which stay empty until parse has run.
 */
package com.garsavex.network.api;

import android.graphics.Color;

import com.garsavex.models.Language;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListData;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.network.TwHttpResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.xml.sax.Attributes;

/**
 * Response that contains data for a sync response.
 */
public class SyncTripsResponse
extends XmlResponse {

    /**
     * The <code>PlaceList</code>s.
     */
    private final List<PlaceList> mPlaceLists = new ArrayList<>();
    /**
     * The <code>PlaceListData</code>s.
     */
    private final List<PlaceListData> mListDataList = new ArrayList<>();
    /**
     * The <code>PlaceListItem</code>s.
     */
    private final List<PlaceListItem> mPlaceListItems = new ArrayList<>();
    /**
     * The <code>PlaceListToPlaceListItem</code>s.
     */
    private final List<PlaceListToPlaceListItem> mMappings = new ArrayList<>();
    /**
     * The <code>PlaceListItemData</code>s.
     */
    private final List<PlaceListItemData> mItemDataList = new ArrayList<>();
    /**
     * The last synced date.
     */
    private long mLastSyncedMilliseconds;


    /**
     * Creates a new response for the specified request and http response.
     *
     * @param request      The request, used for cancellation checking.
     * @param httpResponse The http response.
     * @param exception    The exeception that might have occurred.
     */
    SyncTripsResponse(ApiRequest<SyncTripsResponse> request, TwHttpResponse httpResponse, Exception exception) {
        // Parsing does not start here; the lists fill only when parse is later called on this
        // response.
        super(request, httpResponse, exception);
    } //SyncTripsResponse


    @Override
    public SAXContentHandler newContentHandler() {
        // Each record is fully built inside its own start event, so elements may appear in any
        // order or nesting and no end-element handling is needed.
        return new SAXContentHandler() {
            /**
             * Stores the current <code>PlaceListToPlaceListItem</code> to be processed.
             */
            private PlaceListToPlaceListItem mMapping;
            /**
             * Stores the current <code>PlaceList</code> to be processed.
             */
            private PlaceList mPlaceList;
            /**
             * Stores the current <code>PlaceListData</code> to be processed.
             */
            private PlaceListData mListData;
            /**
             * Stores the current <code>PlaceListItem</code> to be processed.
             */
            private PlaceListItem mPlaceListItem;
            /**
             * Stores the current <code>PlaceListItemData</code> to be processed.
             */
            private PlaceListItemData mItemData;

            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes attributes) {
                // The base doStartElement does nothing, and the root's error attributes were
                // already stored by startElement before this call.
                super.doStartElement(uri, localName, qName, attributes);

                switch (localName) {
                    case "response": {
                        // A missing or non-numeric last_synced leaves the value at 0; the number
                        // is stored as given, with no scaling.
                        mLastSyncedMilliseconds = parseLong(attributes.getValue("last_synced"), 0);
                        break;
                    }
                    case "pl": {
                        mPlaceList = new PlaceList();
                        // A missing or malformed pl_id throws from UUID.fromString; the exception
                        // leaves the SAX parse, parse catches it and stores it, and later elements
                        // are not read.
                        mPlaceList.setPlaceListId(UUID.fromString(attributes.getValue("pl_id")));
                        mPlaceList.setName(attributes.getValue("name"));
                        // Color.parseColor throws on an unknown colour string, which aborts the
                        // parse the same way as a bad UUID.
                        mPlaceList.setColor(Color.parseColor(attributes.getValue("color")));
                        // created is read as seconds and scaled to milliseconds, e.g.
                        // created="1500000000" gives new Date(1500000000000); a missing value
                        // gives Date(0).
                        mPlaceList.setCreatedDate(new Date(parseLong(attributes.getValue("created"), 0) * 1000L));
                        mPlaceList.setGuideId(parseInt(attributes.getValue("guide_id"), 0));
                        // Only the exact string "1" marks a record deleted; "true", "yes" or an
                        // absent attribute all give false.
                        mPlaceList.setDeleted("1".equals(attributes.getValue("is_deleted")));
                        // valueOf needs the exact enum constant name; an unknown name throws, and
                        // a missing attribute passes null, which also throws, so either ends
                        // parsing.
                        mPlaceList.setLanguage(Language.valueOf(attributes.getValue("language")));
                        mPlaceList.setModifiedDate(null);
                        mPlaceList.setSequence(parseInt(attributes.getValue("sequence"), 0));
                        // type_id falls back to -1, unlike sequence and guide_id which fall back
                        // to 0, so a missing type is not confused with type 0.
                        mPlaceList.setTypeId(parseInt(attributes.getValue("type_id"), -1));
                        mPlaceList.setUserId(parseLong(attributes.getValue("user_id"), 0));
                        mPlaceLists.add(mPlaceList);
                        break;
                    }
                    case "pl_data": {
                        mListData = new PlaceListData();
                        // This PlaceList holds only the id and is never added to mPlaceLists, even
                        // when a pl element with the same id came earlier.
                        mPlaceList = new PlaceList();
                        mPlaceList.setPlaceListId(UUID.fromString(attributes.getValue("pl_id")));
                        mListData.setPlaceList(mPlaceList);
                        mListData.setDeleted("1".equals(attributes.getValue("is_deleted")));
                        mListData.setTypeId(parseInt(attributes.getValue("type_id"), -1));
                        // The value stays a raw string and is null when the attribute is absent.
                        mListData.setValue(attributes.getValue("value"));
                        mListData.setModifiedDate(null);
                        mListDataList.add(mListData);
                        break;
                    }
                    case "pli": {
                        mPlaceListItem = new PlaceListItem();
                        mPlaceListItem.setPlaceListItemId(UUID.fromString(attributes.getValue("pli_id")));
                        mPlaceListItem.setDeleted("1".equals(attributes.getValue("is_deleted")));
                        mPlaceListItem.setModifiedDate(null);
                        mPlaceListItem.setTypeId(parseInt(attributes.getValue("type_id"), -1));
                        mPlaceListItems.add(mPlaceListItem);
                        break;
                    }
                    case "pli_data": {
                        mItemData = new PlaceListItemData();
                        mItemData.setPlaceListItemDataId(UUID.fromString(attributes.getValue("pli_data_id")));
                        // The item here is likewise an id-only object, separate from any record in
                        // mPlaceListItems.
                        mPlaceListItem = new PlaceListItem();
                        mPlaceListItem.setPlaceListItemId(UUID.fromString(attributes.getValue("pli_id")));
                        mItemData.setPlaceListItem(mPlaceListItem);
                        mItemData.setDeleted("1".equals(attributes.getValue("is_deleted")));
                        mItemData.setTypeId(parseInt(attributes.getValue("type_id"), -1));
                        mItemData.setValue(attributes.getValue("value"));
                        mItemData.setModifiedDate(null);
                        mItemDataList.add(mItemData);
                        break;
                    }
                    case "pl_to_pli": {
                        mMapping = new PlaceListToPlaceListItem();
                        // Both ends of the mapping are new id-only objects; a bad id in any of the
                        // three attributes aborts the parse.
                        mMapping.setPlaceListToPlaceListItemId(UUID.fromString(attributes.getValue("pl_to_pli_id")));
                        mPlaceList = new PlaceList();
                        mPlaceList.setPlaceListId(UUID.fromString(attributes.getValue("pl_id")));
                        mMapping.setPlaceList(mPlaceList);
                        mPlaceListItem = new PlaceListItem();
                        mPlaceListItem.setPlaceListItemId(UUID.fromString(attributes.getValue("pli_id")));
                        mMapping.setPlaceListItem(mPlaceListItem);
                        mMapping.setDeleted("1".equals(attributes.getValue("is_deleted")));
                        // A missing sequence yields 0, so several mappings can share the same
                        // position.
                        mMapping.setSequence(parseInt(attributes.getValue("sequence"), 0));
                        mMapping.setModifiedDate(null);
                        mMappings.add(mMapping);
                        break;
                    }
                } //switch
            } //doStartElement
        };
    } //newContentHandler


    /**
     * Getter.
     *
     * @return see field
     */
    public List<PlaceList> getPlaceLists() {
        // Callers receive the list itself, so changes they make are visible through this response.
        return mPlaceLists;
    } //getPlaceLists


    /**
     * Getter.
     *
     * @return see field
     */
    public List<PlaceListData> getListDataList() {
        return mListDataList;
    } //getListDataList


    /**
     * Getter.
     *
     * @return see field
     */
    public List<PlaceListItem> getPlaceListItems() {
        return mPlaceListItems;
    } //getPlaceListItems


    /**
     * Getter.
     *
     * @return see field
     */
    public List<PlaceListToPlaceListItem> getMappings() {
        return mMappings;
    } //getMappings


    /**
     * Getter.
     *
     * @return see field
     */
    public List<PlaceListItemData> getItemDataList() {
        return mItemDataList;
    } //getItemDataList


    /**
     * Getter.
     *
     * @return see field
     */
    public long getLastSyncedMilliseconds() {
        // Stays 0 when the root element had no usable last_synced or parsing failed before the
        // root was read.
        return mLastSyncedMilliseconds;
    } //getLastSyncedMilliseconds
} //SyncTripsResponse
