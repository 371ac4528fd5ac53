/*
 * Common base for the service classes. It holds the NetworkManager that requests are queued on,
 * builds absolute URLs from the base_url string resource, and turns Volley errors into
 * CarehoodError values.
 */
package se.mimerel.cloudqr.services;

import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import se.mimerel.cloudqr.R;

public abstract class BaseService {

    NetworkManager networkManager;

    public BaseService(NetworkManager networkManager){
        this.networkManager = networkManager;
    }

    /**
     * Subclasses built with no arguments share the NetworkManager instance created for the
     * application context.
     */
    BaseService(){
        this.networkManager = NetworkManager.getInstance(AppHolder.getContext());
    }

    public static String buildUrl(String virtualUrl) {
        return AppHolder.getString(R.string.base_url) + virtualUrl;
    }

    /**
     * Only the X-Requested-With: XMLHttpRequest header is added; no credentials go in this map.
     */
    Map<String, String> authHeaders() {
        Map<String, String> map = new HashMap<>();
        map.put("X-Requested-With", "XMLHttpRequest");
        return map;
    }

    /**
     * A JSON error body with "message" and "statusCode" becomes the message, looked up as a string
     * resource name (or kept as raw text), with that code. Any other body, or no response at all,
     * gives Volley's message with code 0.
     */
    CarehoodError createError(VolleyError error){
        if (error.networkResponse != null) {
            try {
                JSONObject jsonError = new JSONObject(new String(error.networkResponse.data));
                String message = AppHolder.getString(jsonError.getString("message"));
                return new CarehoodError(message, jsonError.getInt("statusCode"));
            } catch (JSONException exception) {
                Log.i(AppHolder.TAG, new String(error.networkResponse.data));
            }
        }

        return new CarehoodError(error.getMessage(), 0);
    }

    /**
     * Dates are written as yyyy-MM-dd'T'HH:mm:ss, the same format GsonRequest parses.
     */
    String toJSON(Object o) {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();
        return gson.toJson(o);
    }
}
