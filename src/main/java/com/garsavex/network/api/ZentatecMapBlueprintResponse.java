/*
 * Reads a map blueprint reply. Each map element adds its URL and a package name derived from its
 * file name, and the meta element sets the meta URL and a version string taken from its file name.
 * At endDocument the collected URLs and the de-duplicated package names are copied into the
 * blueprint, so getMapBlueprint is complete only after parsing ends.
 */
package com.garsavex.network.api;

import com.garsavex.models.ZentatecMapBlueprint;
import com.garsavex.network.TwHttpResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;

public class ZentatecMapBlueprintResponse extends XmlResponse {

    private static final String ELEMENT_MAP = "map";
    private static final String ELEMENT_META = "meta";
    private static final String ATTRIBUTE_URL = "url";
    private static final String URL_SEGMENT_DELIMITER = "/";
    private static final String META_VERSION_NUMBER_DELIMITER = "-";
    /**
     * Escaped because String.split takes a regex. A bare dot would match every character and leave
     * no pieces.
     */
    private static final String FILE_EXTENSION_DELIMITER = "\\.";

    private ZentatecMapBlueprint mMapBlueprint = new ZentatecMapBlueprint();

    private List<String> mMapUrls = new ArrayList<>();
    /**
     * A set, so several map files that share a package name count only once. Its order is lost
     * when it is copied to a list.
     */
    private Set<String> mMapPackageNames = new HashSet<>();

    @Override
    public SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {

            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes attributes) {
                if (ELEMENT_MAP.equals(localName)) {
                    // For example, url a/b/paris.v2.zip gives the file paris.v2.zip and the
                    // package paris. The url attribute must be present.
                    String mapFileName = getLastElementFromUrl(attributes.getValue(ATTRIBUTE_URL));
                    String packageName = getPackageNameFromFileName(mapFileName);
                    mMapUrls.add(attributes.getValue(ATTRIBUTE_URL));
                    mMapPackageNames.add(packageName);

                } else if (ELEMENT_META.equals(localName)) {
                    String url = attributes.getValue(ATTRIBUTE_URL);
                    mMapBlueprint.setMetaUrl(url);

                    String metaFileName = getLastElementFromUrl(url);
                    // The file name needs a hyphen: meta-42.xml gives 42, and meta-1-2.xml gives 1
                    // because later pieces are ignored. With no hyphen, split[1] throws.
                    String split[] = metaFileName.split(META_VERSION_NUMBER_DELIMITER);
                    String metaVersionString = split[1].split(FILE_EXTENSION_DELIMITER)[0];
                    mMapBlueprint.setMetaVersionString(metaVersionString);
                }
            }

            @Override
            public void endDocument() {
                mMapBlueprint.setMapFileUrls(mMapUrls);
                mMapBlueprint.setMapPackageNames(new ArrayList<>(mMapPackageNames));
                super.endDocument();
            }
        };
    }

    ZentatecMapBlueprintResponse(ApiRequest<ZentatecMapBlueprintResponse> request,
                                 TwHttpResponse response,
                                 Exception exception) {
        super(request, response, exception);
    }

    public ZentatecMapBlueprint getMapBlueprint() {
        return mMapBlueprint;
    }

    private String getLastElementFromUrl(String url) {
        String[] split = url.split(URL_SEGMENT_DELIMITER);
        // split drops trailing empty strings, so a/b/ yields b.
        return split[split.length - 1];
    }

    private String getPackageNameFromFileName(String fileName) {
        return fileName.split(FILE_EXTENSION_DELIMITER)[0];
    }

}
