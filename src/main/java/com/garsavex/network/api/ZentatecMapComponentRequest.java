/*
 * Fetches a map component from a full URL through the generic Request base. The base constructor
 * may throw MalformedURLException, which is passed on to the caller.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;
import com.garsavex.network.TwHttpResponse;

import java.net.MalformedURLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ZentatecMapComponentRequest extends Request<ZentatecMapComponentResponse> {

    /**
     * Fixed serialization version for this request class.
     */
    private static final long serialVersionUID = -1148210573602756082L;

    public ZentatecMapComponentRequest(String url) throws MalformedURLException {
        super(url);
    }

    @NotNull
    @Override
    public ZentatecMapComponentResponse buildResponse(@Nullable TwHttpResponse response, @Nullable Exception exception) {
        return new ZentatecMapComponentResponse(this, response, exception);
    }
}
