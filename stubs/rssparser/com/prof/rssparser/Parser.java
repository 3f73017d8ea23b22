// Stand-in for com.prof.rssparser.Parser (RSS Parser 1.x): execute(url) fetches the feed over HTTP on
// a background thread, reads each <item>'s title, description and link with the JDK's XML parser and
// calls OnTaskCompleted on the main thread (onError if fetching or parsing fails).
package com.prof.rssparser;

import android.os.Handler;
import android.os.Looper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

public class Parser {

    public interface OnTaskCompleted {
        void onTaskCompleted(ArrayList<Article> articles);

        void onError();
    }

    private OnTaskCompleted mOnComplete;

    public void onFinish(OnTaskCompleted onComplete) {
        mOnComplete = onComplete;
    }

    /** Fetches and parses the first URL. */
    public void execute(final String... urls) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Each call starts its own thread, so one Parser can run several fetches at once,
        // finishing in any order; the library's Parser is an AsyncTask, whose execute runs tasks
        // one at a time and may be called only once per instance.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Article> articles = null;
                try {
                    articles = fetch(urls[0]);
                } catch (Exception e) {
                    // reported below through onError
                }
                final ArrayList<Article> result = articles;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnComplete == null) {
                            return;
                        }
                        if (result != null) {
                            mOnComplete.onTaskCompleted(result);
                        } else {
                            mOnComplete.onError();
                        }
                    }
                });
            }
        }, "RssParser").start();
    }

    private static ArrayList<Article> fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            try {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                NodeList items = document.getElementsByTagName("item");
                ArrayList<Article> articles = new ArrayList<>(items.getLength());
                for (int i = 0; i < items.getLength(); i++) {
                    Element item = (Element) items.item(i);
                    articles.add(new Article(childText(item, "title"), childText(item, "description"), childText(item, "link")));
                }
                return articles;
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String childText(Element item, String name) {
        NodeList nodes = item.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
