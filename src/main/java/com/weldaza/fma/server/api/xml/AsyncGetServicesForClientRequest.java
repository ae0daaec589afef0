package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.model.GetServicesResponse;

/**
 * The services the client may buy, with their group, description and category.
 */
public class AsyncGetServicesForClientRequest extends AsyncXmlRequest<GetServicesResponse> {

    public AsyncGetServicesForClientRequest(String clientId, Response.ErrorListener errorListener,
                                            Response.Listener<GetServicesResponse> listener) {
        super("GetServicesForClient", GetServicesResponse.class, listener, errorListener);
        param("ClientID", clientId);
    }
}
