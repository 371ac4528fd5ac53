/*
 * Account operations against the /account/ endpoints: login, signup, password reset, checking the
 * current session, and logout. A single static currentUser, shared by all instances, is set from
 * the replies to login, signup, current and logout. Each update sends local broadcasts so other
 * parts of the app can react. Requests go through GsonRequest, so each reply's "object" is parsed
 * as CloudQRUser.
 */
package se.mimerel.cloudqr.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import se.mimerel.cloudqr.models.CloudQRUser;

public class UserService extends BaseService {

    /**
     * USER_CHANGED is sent only when the user differs; USER_UPDATED is sent on every update.
     */
    public static final String USER_CHANGED = "user-changed-notification";
    public static final String USER_UPDATED = "user-updated-notification";
    /**
     * Static and shared across instances; null means no known user.
     */
    private static CloudQRUser currentUser;

    public static CloudQRUser getCurrentUser() {
        return currentUser;
    }

    /**
     * USER_UPDATED goes out on every call, even when the same user is set again, and it goes
     * first. USER_CHANGED follows when the old user was null or not equal to the new one, so going
     * from null to null sends both.
     */
    private static void setCurrentUser(CloudQRUser newUser) {
        CloudQRUser oldUser = currentUser;
        currentUser = newUser;

        sendUserUpdatedBroadcast();

        if(oldUser == null || !oldUser.equals(newUser)) {
            sendUserChangedBroadcast();
        }
    }

    public void login(String email, String password, final Result<CloudQRUser> callback) {

        GsonRequest<CloudQRUser> request;
        // If a put fails, the error is logged and the request is still sent with whatever keys
        // were added.
        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            params.put("password", password);
            params.put("rememberme", "true");
        }catch(JSONException jsonEx) {
            Log.e(AppHolder.TAG, "Failed to create json parameters", jsonEx);
        }

        request = new GsonRequest<>(
                Request.Method.POST,
                buildUrl("/account/login"),
                params.toString(),
                CloudQRUser.class,
                authHeaders(),
                new Response.Listener<CloudQRUser>() {
                    @Override
                    public void onResponse(CloudQRUser response) {
                        // The user is set before the callback runs, so broadcast receivers and the
                        // callback both see the new user.
                        setCurrentUser(response);
                        if(callback != null) {
                            callback.onSuccess(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onFailure(createError(error));
                    }
                });

        networkManager.addToRequestQueue(request);
    }

    /**
     * Sends the same body as login to /account/signup; success also sets the user locally.
     */
    public void createAccount(String email, String password, final Result<CloudQRUser> callback) {

        GsonRequest<CloudQRUser> request;
        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            params.put("password", password);
            params.put("rememberme", "true");
        }catch(JSONException jsonEx) {
            Log.e(AppHolder.TAG, "Failed to create json parameters", jsonEx);
        }

        request = new GsonRequest<>(
                Request.Method.POST,
                buildUrl("/account/signup"),
                params.toString(),
                CloudQRUser.class,
                authHeaders(),
                new Response.Listener<CloudQRUser>() {
                    @Override
                    public void onResponse(CloudQRUser response) {
                        setCurrentUser(response);
                        if(callback != null) {
                            callback.onSuccess(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onFailure(createError(error));
                    }
                });

        networkManager.addToRequestQueue(request);
    }

    /**
     * The reply is parsed as CloudQRUser but then dropped: the callback only gets true, and
     * currentUser is left alone.
     */
    public void resetPassword(String email, final Result<Boolean> callback) {

        GsonRequest<CloudQRUser> request;
        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
        }catch(JSONException jsonEx) {
            Log.e(AppHolder.TAG, "Failed to create json parameters", jsonEx);
        }

        request = new GsonRequest<>(
                Request.Method.POST,
                buildUrl("/account/resetpassword"),
                params.toString(),
                CloudQRUser.class,
                authHeaders(),
                new Response.Listener<CloudQRUser>() {
                    @Override
                    public void onResponse(CloudQRUser response) {
                        callback.onSuccess(true);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onFailure(createError(error));
                    }
                });

        networkManager.addToRequestQueue(request);
    }

    /**
     * A POST with no body. A reply whose user has a null id counts as not logged in: currentUser
     * is cleared and the callback gets "User is not logged in" with code 0. Any request or
     * envelope error also clears currentUser.
     */
    public void current(final Result<CloudQRUser> callback) {
        GsonRequest<CloudQRUser> request;
        request = new GsonRequest<>(
                Request.Method.POST,
                buildUrl("/account/current"),
                null,
                CloudQRUser.class,
                authHeaders(),
                new Response.Listener<CloudQRUser>() {
                    @Override
                    public void onResponse(CloudQRUser response) {
                        Boolean success = response.getId() != null;
                        if(success) {
                            setCurrentUser(response);
                            if(callback != null) {
                                callback.onSuccess(response);
                            }
                        }else {
                            setCurrentUser(null);
                            if(callback != null) {
                                callback.onFailure(new CarehoodError("User is not logged in", 0));
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setCurrentUser(null);
                        if(callback != null) {
                            callback.onFailure(createError(error));
                        }
                    }
                });

        networkManager.addToRequestQueue(request);
    }

    /**
     * A GET request. currentUser is cleared whether the request succeeds or fails, so the app ends
     * up logged out either way.
     */
    public void logout(final Result<CloudQRUser> callback) {

        GsonRequest<CloudQRUser> request = new GsonRequest<>(
                Request.Method.GET,
                buildUrl("/account/logout"),
                null,
                CloudQRUser.class,
                authHeaders(),
                new Response.Listener<CloudQRUser>() {
                    @Override
                    public void onResponse(CloudQRUser response) {
                        setCurrentUser(null);
                        callback.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setCurrentUser(null);
                        callback.onFailure(createError(error));
                    }
                });

        networkManager.addToRequestQueue(request);
    }

    /**
     * LocalBroadcastManager delivers only inside this app process, and the Intent carries just the
     * action, with no extras.
     */
    private static void sendUserChangedBroadcast() {
        Intent intent = new Intent(USER_CHANGED);
        LocalBroadcastManager.getInstance(AppHolder.getContext()).sendBroadcast(intent);
    }

    private static void sendUserUpdatedBroadcast() {
        Intent intent = new Intent(USER_UPDATED);
        LocalBroadcastManager.getInstance(AppHolder.getContext()).sendBroadcast(intent);
    }
}
