package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.GetServicesResponse;

/**
 * The services of the gym that pay for a class or an enrollment's schedule, for an appointment,
 * or of the given categories (null: all of them).
 */
public class AsyncGetServicesRequest extends AsyncXmlRequest<GetServicesResponse> {

    public AsyncGetServicesRequest(int classOrScheduleId, Response.Listener<GetServicesResponse> listener,
                                   Response.ErrorListener errorListener) {
        super("GetServices", GetServicesResponse.class, listener, errorListener);
        param("ClassID", classOrScheduleId);
    }

    public AsyncGetServicesRequest(Appointment appointment, Response.Listener<GetServicesResponse> listener,
                                   Response.ErrorListener errorListener) {
        super("GetServices", GetServicesResponse.class, listener, errorListener);
        param("AppointmentID", appointment.getId());
    }

    public AsyncGetServicesRequest(int[] categoryIds, Response.Listener<GetServicesResponse> listener,
                                   Response.ErrorListener errorListener) {
        super("GetServices", GetServicesResponse.class, listener, errorListener);
        if (categoryIds != null) {
            StringBuilder ids = new StringBuilder();
            for (int id : categoryIds) {
                ids.append(ids.length() > 0 ? "," : "").append(id);
            }
            param("CategoryIDs", ids);
        }
    }
}
