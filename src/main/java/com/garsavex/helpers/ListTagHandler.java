/*
 * Html.fromHtml calls handleTag for each ul, ol and li it does not render itself. The handler
 * keeps one stack entry per open list and appends a line break, indentation and a marker to the
 * text built so far. Closing a list pops its entry and ends the line.
 */
package com.garsavex.helpers;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Renders the HTML list tags that Html.fromHtml leaves to a TagHandler: each item of an unordered
 * list starts a line with a bullet, each item of an ordered list a line with its number.
 */
public class ListTagHandler implements Html.TagHandler {
    /** One entry per open list: -1 for an unordered list, else the number of the last item. */
    private final Deque<Integer> mLists = new ArrayDeque<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            if (opening) {
                mLists.push(tag.equalsIgnoreCase("ul") ? -1 : 0);
            } else if (!mLists.isEmpty()) {
                // A closing list tag with no open list is skipped, since pop on an empty
                // ArrayDeque would throw.
                mLists.pop();
                newLine(output);
            }
        } else if (tag.equalsIgnoreCase("li") && opening) {
            newLine(output);
            // One tab per nesting level beyond the first: an item of a list inside a list gets one
            // tab, a top-level item none.
            for (int i = 1; i < mLists.size(); i++) {
                output.append("\t");
            }
            if (mLists.isEmpty() || mLists.peek() < 0) {
                output.append("\u2022 ");
            } else {
                // Replaces the top entry with the next number: in an ol the first item turns 0
                // into 1, the second 1 into 2.
                int number = mLists.pop() + 1;
                mLists.push(number);
                output.append(String.valueOf(number)).append(". ");
            }
        }
    }

    private static void newLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append("\n");
        }
    }
}
