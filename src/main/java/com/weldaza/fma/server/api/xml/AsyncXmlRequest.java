package com.weldaza.fma.server.api.xml;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.galrelor.connect.utils.ApiCallUtils;
import com.galrelor.data.services.http.services.MbDataService;
import com.weldaza.fma.Application;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * A call of the studio's XML API: POST <server_url>xml/<Operation> with the parameters as a flat
 * XML body (the selected gym's SiteID first); the answer fills a model by element name.
 */
public class AsyncXmlRequest<T> extends Request<T> {

    private final Class<T> responseClass;
    private final Response.Listener<T> listener;
    private final StringBuilder body = new StringBuilder();

    public AsyncXmlRequest(String operation, Class<T> responseClass, Response.Listener<T> listener,
                              Response.ErrorListener errorListener) {
        super(Method.POST, ApiCallUtils.getServerUrl() + "xml/" + operation, errorListener);
        this.responseClass = responseClass;
        this.listener = listener;
        setShouldCache(false);
        param("SiteID", Application.getInstance().getSelectedGym().getSiteId());
    }

    /** Adds a parameter; null is left out, a date is sent as yyyy-MM-ddTHH:mm:ss. */
    public AsyncXmlRequest<T> param(String name, Object value) {
        if (value instanceof Date) {
            value = new SimpleDateFormat(XmlReader.DATE_FORMAT, Locale.US).format((Date) value);
        }
        if (value != null) {
            body.append('<').append(name).append('>').append(TextUtils.htmlEncode(value.toString()))
                    .append("</").append(name).append('>');
        }
        return this;
    }

    @Override
    public Map<String, String> getHeaders() {
        return ApiCallUtils.getBaseHeadersWithToken();
    }

    @Override
    public String getBodyContentType() {
        return "text/xml; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return ("<Request>" + body + "</Request>").getBytes();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(XmlReader.read(new String(response.data, "UTF-8"), responseClass), null);
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    public void execute() {
        MbDataService.getServiceInstance().getNoPinningRequestQueue().add(this);
    }
}
