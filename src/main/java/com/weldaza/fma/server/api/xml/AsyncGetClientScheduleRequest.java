package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.model.GetVisitsResponse;

import java.util.Date;

/**
 * The signed-in client's visits (classes, appointments and waitlist places) that start in the range.
 */
public class AsyncGetClientScheduleRequest extends AsyncXmlRequest<GetVisitsResponse> {

    public AsyncGetClientScheduleRequest(Date fromStartDate, Date toStartDate, Response.ErrorListener errorListener,
                                         Response.Listener<GetVisitsResponse> listener) {
        super("GetClientSchedule", GetVisitsResponse.class, listener, errorListener);
        param("ClientID", Application.getInstance().getCredentialsManager().getClientId());
        param("StartDate", fromStartDate);
        param("EndDate", toStartDate);
    }
}
