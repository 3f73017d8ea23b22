/*
 * Parses the server's list of downloadable location maps into LocationMapEntry objects. When the
 * document ends, it also stores a guide-to-location mapping row in the core database for every
 * parsed entry. The guide id is taken from the request at construction, and each matching start
 * element appends one entry to mEntries. endDocument writes the mappings through the database
 * helper and then hands over to the base handler. getEntries should be called only after parsing,
 * because it hands over the list and clears the field.
 */
package com.garsavex.network.api;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.LocationMapGuideMapping;
import com.garsavex.network.TwHttpResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.xml.sax.Attributes;

public class AvailableMapsResponse extends XmlResponse {

    private static final String ELEMENT_MAP_ENTRY = "list";
    private static final String ATTRIBUTE_LOCATION_ID = "location_id";
    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_MAX_LONGITUDE = "long_max";
    private static final String ATTRIBUTE_MIN_LONGITUDE = "long_min";
    private static final String ATTRIBUTE_MAX_LATITUDE = "lat_max";
    private static final String ATTRIBUTE_MIN_LATITUDE = "lat_min";
    private static final String ATTRIBUTE_MAP_FILE_SIZE = "map_file_size";
    private static final String ATTRIBUTE_MAP_LAST_GENERATED = "map_last_generated";

    /**
     * Filled in document order by the content handler and set to null by getEntries, so from then
     * on the list belongs to whoever called it.
     */
    private List<LocationMapEntry> mEntries = new ArrayList<>();
    /**
     * Copied from the request so that the mappings written in endDocument are tied to the guide
     * the maps were requested for.
     */
    private int mGuideId;

    AvailableMapsResponse(AvailableMapsRequest request, TwHttpResponse response, Exception error) {
        super(request, response, error);
        mGuideId = request.getGuideId();
    }

    @Override
    public SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {

            @Override
            protected void doStartElement(String uri, String localName, String name,
                    Attributes attributes) {
                // Only elements whose local name is "list" produce entries, and each one adds an
                // entry, so a repeated location id is kept twice and later gets two mapping rows.
                if (ELEMENT_MAP_ENTRY.equals(localName)) {
                    LocationMapEntry entry = new LocationMapEntry();
                    // 0 is passed as the fallback value for every numeric attribute.
                    entry.setLocationId(parseInt(attributes.getValue(ATTRIBUTE_LOCATION_ID), 0));
                    entry.setName(attributes.getValue(ATTRIBUTE_NAME));
                    entry.setFileSize(parseInt(attributes.getValue(ATTRIBUTE_MAP_FILE_SIZE), 0) * 1024); // original: size in KiB, we need it in Bytes
                    entry.setMaxLongitude(parseDouble(attributes.getValue(ATTRIBUTE_MAX_LONGITUDE), 0));
                    entry.setMinLongitude(parseDouble(attributes.getValue(ATTRIBUTE_MIN_LONGITUDE), 0));
                    entry.setMaxLatitude(parseDouble(attributes.getValue(ATTRIBUTE_MAX_LATITUDE), 0));
                    entry.setMinLatitude(parseDouble(attributes.getValue(ATTRIBUTE_MIN_LATITUDE), 0));
                    // The long literal keeps the product in long arithmetic; for example, 90
                    // seconds becomes 90000 ms.
                    entry.setLastGenerated(parseLong(attributes.getValue(ATTRIBUTE_MAP_LAST_GENERATED), 0) * 1000l); // original: seconds since epoch, we need ms since epoch
                    mEntries.add(entry);
                }
            }

            @Override
            public void endDocument() {
                // add all entries to DB
                if (!mEntries.isEmpty()) {
                    // Skipped when no entries were parsed, so an empty list never touches the
                    // database.
                    final DatabaseHelper helper = DBHelperFactory.getHelper(DatabaseType.CORE);
                    try {
                        // All inserts are passed as a single Callable to
                        // doInTransactionIfSupported, so they are handed to the helper together
                        // rather than one by one.
                        helper.doInTransactionIfSupported(new Callable<Object>() {
                            @Override
                            public Object call() throws Exception {
                                for (LocationMapEntry entry : mEntries) {
                                    // Only the guide id and location id are stored; the other
                                    // entry fields stay in memory only.
                                    LocationMapGuideMapping mapping = new LocationMapGuideMapping();
                                    mapping.setGuideId(mGuideId);
                                    mapping.setLocationId(entry.getLocationId());
                                    helper.getLocationMapGuideMappingDao().create(mapping);
                                }
                                return null;
                            }
                        });
                    } catch (Exception e) {
                        // Any database exception is logged and swallowed, so parsing still
                        // completes and getEntries still returns the parsed list.
                        TwLog.w(getClass(), "Failed to connect to database!", e);
                    }
                }
                // Called after the writes so that the base handler's end-of-document work runs
                // last.
                super.endDocument();
            }
        };
    }

    /**
     * @return a list of {@link LocationMapEntry}s for the specified guide.
     */
    public List<LocationMapEntry> getEntries() {
        // Hands over the list and nulls the field, so a second call returns null.
        List<LocationMapEntry> entries = mEntries;
        mEntries = null;
        return entries;
    }
}
