// Stand-in for com.prof.rssparser.Article (RSS Parser 1.x): one RSS <item>.
package com.prof.rssparser;

/**
 * Keeps only the title, description and link; the library's Article also carries the author, date,
 * image and categories.
 */
public class Article {

    private final String mTitle;
    private final String mDescription;
    private final String mLink;

    Article(String title, String description, String link) {
        mTitle = title;
        mDescription = description;
        mLink = link;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getLink() {
        return mLink;
    }

    @Override
    public String toString() {
        return "Article{title=" + mTitle + ", link=" + mLink + "}";
    }
}
