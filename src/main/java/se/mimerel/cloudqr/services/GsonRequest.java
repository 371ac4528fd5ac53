/*
 * Volley request that sends a JSON string body and maps the server's envelope reply onto a
 * Gson-parsed object of type T. The reply must be a JSON object with a boolean "success". On true,
 * its "object" member is deserialized as clazz. On false, the "errors" member is flattened into a
 * VolleyError message. Encoding and JSON failures become ParseError, so callers learn of every
 * failure only through the error listener.
 */
package se.mimerel.cloudqr.services;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GsonRequest<T> extends JsonRequest<T> {

    /**
     * Uses the same date format as BaseService.toJSON, so dates read back the way they were sent.
     */
    private final Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            .create();
    private final Class<T> clazz;
    private final Map<String, String> headers;

    public GsonRequest(int method, String url, String jsonRequest, Class<T> clazz, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.clazz = clazz;
        this.headers = headers;

        // Sets a 15-second initial timeout. Callers may replace the policy afterwards, as
        // QrCodeService.list does.
        setRetryPolicy(new DefaultRetryPolicy(15000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Headers that are given replace Volley's defaults entirely; they are not merged with
        // them.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> result;
        try {
            // The charset comes from the Content-Type response header.
            String json = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers));
            Log.i(AppHolder.TAG, json);

            JSONObject o = new JSONObject(json);
            Boolean success = o.getBoolean("success");
            if(!success) {
                JSONObject errors = o.getJSONObject("errors");
                StringBuilder messages = new StringBuilder();
                Iterator<String> keysItr = errors.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    JSONArray values = errors.getJSONArray(key);
                    for (int i = 0; i < values.length(); i++) {
                        Log.w(AppHolder.TAG, "Error from server: " + values.getString(i));
                    }
                    // Only the first message per field is kept, joined with no separator:
                    // {"email":["Taken"],"password":["Short"]} gives "TakenShort".
                    if (values.length() > 0) {
                        messages.append(values.getString(0));
                    }
                }
                result = Response.error(new VolleyError(messages.toString()));
            } else {
                // get rather than getJSONObject, so "object" may also be a JSON array, which is
                // how QrCode[] arrives for the code list.
                String objectJson = o.get("object").toString();
                result = Response.success(
                        gson.fromJson(objectJson, clazz),
                        HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            result =  Response.error(new ParseError(e));
        } catch (JSONException e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }
}
