/*
 * Collects server diagnostics from XML. Branch name and startup time come from attributes on the
 * response element. Each commit element's text is gathered into lastCommits, and each
 * push_notification_template element adds its id attribute. The constructor seeds empty strings
 * and lists so the getters return non-null values before parsing; the handler then fills them as
 * SAX events arrive.
 */
package com.garsavex.network.api;

import com.garsavex.network.TwHttpResponse;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class DeveloperOptionsGetServerInfoResponse extends XmlResponse {

    private String       startupTime;
    private String       branchName;
    private List<String> lastCommits;
    private List<String> pushNotificationTemplates;

    DeveloperOptionsGetServerInfoResponse(ApiRequest<? extends ApiResponse> request, TwHttpResponse httpResponse, Exception error) {
        super(request, httpResponse, error);

        // These defaults stay only if no response element arrives; a response element without the
        // attributes stores null, since getValue's result is assigned directly.
        startupTime = "";
        branchName = "";
        lastCommits = new ArrayList<>();
        pushNotificationTemplates = new ArrayList<>();
    }

    @Override
    public SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {

            // True from a commit start tag until the next end tag; textBuilder holds that commit's
            // text meanwhile.
            private boolean         isInCommit;
            private StringBuilder textBuilder = new StringBuilder();

            @Override
            protected void doStartElement(String uri, String localName, String name, Attributes attributes) {
                switch (localName) {
                case "response":
                    branchName = attributes.getValue("branch_name");
                    startupTime = attributes.getValue("startup_time");
                    break;
                case "commit":
                    // Cleared here so text from the previous commit does not run into this one.
                    textBuilder.setLength(0);
                    isInCommit = true;
                    break;
                case "push_notification_template":
                    pushNotificationTemplates.add(attributes.getValue("id"));
                    break;
                }
            }

            @Override
            public void endElement(String uri, String localName, String name) {
                super.endElement(uri, localName, name);
                // The first end tag after a commit start records the buffered text, e.g.
                // <commit>abc</commit> adds "abc" to lastCommits.
                if (isInCommit) {
                    isInCommit = false;
                    lastCommits.add(textBuilder.toString());
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                // SAX may deliver one element's text in several chunks, so chunks are appended
                // rather than assigned.
                if (isInCommit) textBuilder.append(ch, start, length);
            }
        };
    }

    public String getStartupTime() {
        return startupTime;
    }

    public String getBranchName() {
        return branchName;
    }

    public List<String> getLastCommits() {
        // Returns the internal list itself, so changes by the caller affect this response.
        return lastCommits;
    }

    public List<String> getPushNotificationTemplates() {
        return pushNotificationTemplates;
    }
}
