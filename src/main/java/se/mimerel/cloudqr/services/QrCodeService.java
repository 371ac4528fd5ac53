/*
 * Create, read, update and delete client for QR codes over REST under /api/code/. Each method
 * builds a GsonRequest that parses the JSON envelope, adds the shared headers, and forwards the
 * outcome to the Result callback; Volley errors pass through createError first. Requests are only
 * queued, so each method returns at once and the result arrives later. Every method accepts a null
 * callback and then simply drops the outcome.
 */
package se.mimerel.cloudqr.services;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import se.mimerel.cloudqr.models.QrCode;

public class QrCodeService extends BaseService {

    /**
     * The reply's "object" is a JSON array, parsed straight into QrCode[].
     */
    public void list(final Result<QrCode[]> callback) {
        GsonRequest<QrCode[]> request = new GsonRequest<>(
            Request.Method.GET,
            buildUrl("/api/code/"),
            null,
            QrCode[].class,
            authHeaders(),
            new Response.Listener<QrCode[]>() {
                @Override
                public void onResponse(QrCode[] response) {
                    if(callback != null) {
                        callback.onSuccess(response);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(callback != null) {
                        callback.onFailure(createError(error));
                    }
                }
            });

        // Replaces GsonRequest's 15-second policy with a 20-second timeout and Volley's default
        // retry count and backoff.
        request.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        networkManager.addToRequestQueue(request);
    }

    /**
     * The key is appended to the path as given, so key "abc" requests /api/code/abc.
     */
    public void get(final String key, final Result<QrCode> callback) {
        GsonRequest<QrCode> request = new GsonRequest<>(
                Request.Method.GET,
                buildUrl("/api/code/" + key),
                null,
                QrCode.class,
                authHeaders(),
                new Response.Listener<QrCode>() {
                    @Override
                    public void onResponse(QrCode response) {
                        if(callback != null) {
                            callback.onSuccess(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(callback != null) {
                            callback.onFailure(createError(error));
                        }
                    }
                });

        networkManager.addToRequestQueue(request);
    }

    /**
     * The model is serialized with toJSON (dates as yyyy-MM-dd'T'HH:mm:ss), and the callback gets
     * the server's returned copy, not the model passed in.
     */
    public void create(final QrCode model, final Result<QrCode> callback) {
        GsonRequest<QrCode> request = new GsonRequest<>(
                Request.Method.POST,
                buildUrl("/api/code/"),
                toJSON(model),
                QrCode.class,
                authHeaders(),
                new Response.Listener<QrCode>() {
                    @Override
                    public void onResponse(QrCode response) {
                        if(callback != null) {
                            callback.onSuccess(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(callback != null) {
                            callback.onFailure(createError(error));
                        }
                    }
                });

        networkManager.addToRequestQueue(request);
    }

    /**
     * Sends a PUT to the code's own key; model must be non-null, because its key is read before
     * anything is queued.
     */
    public void update(final QrCode model, final Result<QrCode> callback) {
        GsonRequest<QrCode> request = new GsonRequest<>(
                Request.Method.PUT,
                buildUrl("/api/code/" + model.getKey()),
                toJSON(model),
                QrCode.class,
                authHeaders(),
                new Response.Listener<QrCode>() {
                    @Override
                    public void onResponse(QrCode response) {
                        if(callback != null) {
                            callback.onSuccess(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(callback != null) {
                            callback.onFailure(createError(error));
                        }
                    }
                });

        networkManager.addToRequestQueue(request);
    }


    /**
     * The DELETE also carries the model as a JSON body, and the callback receives whatever QrCode
     * the reply's "object" holds.
     */
    public void delete(final QrCode model, final Result<QrCode> callback) {
        GsonRequest<QrCode> request = new GsonRequest<>(
                Request.Method.DELETE,
                buildUrl("/api/code/" + model.getKey()),
                toJSON(model),
                QrCode.class,
                authHeaders(),
                new Response.Listener<QrCode>() {
                    @Override
                    public void onResponse(QrCode response) {
                        if(callback != null) {
                            callback.onSuccess(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(callback != null) {
                            callback.onFailure(createError(error));
                        }
                    }
                });

        networkManager.addToRequestQueue(request);
    }
}
