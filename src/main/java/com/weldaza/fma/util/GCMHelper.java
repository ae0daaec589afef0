package com.weldaza.fma.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galrelor.connect.utils.ApiCallUtils;
import com.galrelor.data.services.http.services.MbDataService;
import com.google.android.gms.iid.InstanceID;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Registers this device's push token with the server, for the client's pushes, or removes it.
 */
public class GCMHelper {

    private static final Response.ErrorListener LOG_ERROR = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Timber.e(error, "Push registration failed");
        }
    };

    /** replaceExisting: the device's earlier registration gives way to this one. */
    public static void registerDevice(Context context, String clientId, boolean replaceExisting) {
        Map<String, Object> device = new HashMap<>();
        device.put("token", InstanceID.getInstance(context).getToken());
        device.put("clientId", clientId);
        device.put("replace", replaceExisting);
        MbDataService.getServiceInstance().wrapAsRequest(Request.Method.POST, ApiCallUtils.devicesUrl(), Void.class,
                ApiCallUtils.getBaseHeadersWithToken(), device, null, LOG_ERROR);
    }

    public static void unregisterDevice(Context context) {
        MbDataService.getServiceInstance().wrapAsRequest(Request.Method.DELETE,
                ApiCallUtils.devicesUrl() + "/" + InstanceID.getInstance(context).getToken(), Void.class,
                ApiCallUtils.getBaseHeadersWithToken(), null, LOG_ERROR);
    }
}
