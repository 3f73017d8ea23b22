/*
 * Request whose replies are built as TextResponse objects from the HTTP response and any
 * exception; the URL goes to the Request constructor, which can throw MalformedURLException.
 */
package com.garsavex.network;

import java.net.MalformedURLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextRequest extends Request<TextResponse> {

    public TextRequest(String url) throws MalformedURLException {
        super(url);
    }

    @NotNull
    @Override
    public TextResponse buildResponse(@Nullable TwHttpResponse httpResponse, @Nullable Exception e) {
        return new TextResponse(this, httpResponse, e);
    }

}
