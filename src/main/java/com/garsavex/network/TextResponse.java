/*
 * Reads the whole body of an HTTP response into one string when the response is constructed, so
 * parse() has nothing left to do and getText() just returns the stored text. Lines are joined with
 * "\n" and no trailing newline is added. A missing stream gives empty text and a warning log. A
 * read failure is rethrown unchecked, and the reader is closed either way.
 */
package com.garsavex.network;

import com.garsavex.helpers.TwLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A response that just contains the returned text.
 *
 */
public class TextResponse extends Response {
  private final String mText;

  <T extends Response> TextResponse(Request<T> request, TwHttpResponse response, Exception exception) {
    super(request, response, exception);
    InputStream inputStream = getStream();
    if (inputStream == null) {
      mText = "";
      TwLog.w(getClass(), "Input stream is null!");
      return;
    }

    // InputStreamReader is built without a charset, so bytes are decoded with the platform default
    // charset.
    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
    StringBuilder builder = new StringBuilder();
    try {
      String line;
      int lineNumber = 0;
      while ((line = reader.readLine()) != null) {
        // A separator goes only before the second and later lines, so "a\r\nb\n" becomes "a\nb".
        if (lineNumber > 0) {
          builder.append("\n");
        }
        builder.append(line);
        lineNumber++;
      }
      mText = builder.toString();
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
    finally {
      try {
        reader.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void parse() {
    // nothing to do here :)
  }

  public String getText() {
    return mText;
  }
}
