/*
 * Uploads a file to the server's "/api/file" endpoint as a multipart POST and reports the parsed
 * QrFile or an error through a Result callback. Images are decoded, scaled to fit a bounding box
 * and re-encoded as JPEG before sending. Other files go as raw bytes, with a content type guessed
 * from the file name. The JSON reply carries a success flag and either an "object" or an "errors"
 * map, and it is unpacked here rather than by GsonRequest. The request is queued on the shared
 * NetworkManager, so the callback runs later, when Volley delivers the response.
 */
package se.mimerel.cloudqr.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Size;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.mimerel.cloudqr.models.QrFile;

public class AttachmentService extends BaseService {

    /**
     * Bounding box in pixels used when no size is given.
     */
    public final static Size DEFAULT_SIZE = new Size(1000, 1000);

    public void upload(final File file, final Result<QrFile> callback) {
        upload(file, DEFAULT_SIZE, callback);
    }

    /**
     * The width and height form fields are sent only when size is non-null; for image scaling a
     * null size falls back to DEFAULT_SIZE.
     */
    public void upload(final File file, final Size size, final Result<QrFile> callback) {
        VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, buildUrl("/api/file"),
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        final Gson gson = new Gson();
                        // Decodes the reply bytes with the platform default charset, not a charset
                        // taken from the response headers.
                        String json = new String(response.data);
                        Log.i(AppHolder.TAG, "JSON from upload: " + json);
                        try {
                            JSONObject o = new JSONObject(json);
                            Boolean success = o.getBoolean("success");
                            // Every error entry is logged, but the message keeps only the first
                            // entry of each field, joined with no separator: {"file":["Too
                            // big","Wrong type"]} gives "Too big".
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
                                    if (values.length() > 0) {
                                        messages.append(values.getString(0));
                                    }
                                }
                                callback.onFailure(new CarehoodError(messages.toString(), 0));
                                return;
                            }
                            String objectJson = o.getJSONObject("object").toString();
                            QrFile attachment = gson.fromJson(objectJson, QrFile.class);
                            callback.onSuccess(attachment);
                        }catch(JSONException exception) {
                            callback.onFailure(new CarehoodError("Failed to parse json: " + json, 0));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport-level and HTTP errors go through BaseService.createError,
                        // which reads a JSON error body if there is one.
                        callback.onFailure(createError(error));
                    }
                })  {
                    @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return authHeaders();
            }

                    @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                if(size != null) {
                    params.put("width", String.valueOf(size.getWidth()));
                    params.put("height", String.valueOf(size.getHeight()));
                }
                return params;
            }

                    @Override
            protected Map<String, DataPart> getByteData() throws AuthFailureError {
                Map<String, DataPart> params = new HashMap<>();
                // The type is guessed from the file name's extension only and is null for names it
                // does not recognise.
                String guessedtype = URLConnection.guessContentTypeFromName(file.getAbsolutePath());
                if(guessedtype != null && guessedtype.startsWith("image/")) {
                    // Any image type, PNG included, is re-encoded as JPEG at quality 70 and always
                    // sent under the name "file.jpg".
                    Bitmap bitmap = resizedBitmap(file, size == null ? DEFAULT_SIZE : size);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                    byte[] data = stream.toByteArray();
                    params.put("file", new DataPart("file.jpg", data, "image/jpeg"));
                } else {
                    // Non-image files keep their own name, and guessedtype may be null here.
                    params.put("file", new DataPart(file.getName(), convertFileToByteArray(file), guessedtype));
                }
                return params;
            }
        };
        networkManager.addToRequestQueue(request);
    }

    /**
     * Reads the whole file into memory in 8 KB chunks; try-with-resources closes the stream. On
     * IOException the stack trace is printed and null is returned.
     */
    private byte[] convertFileToByteArray(File f) {
        byte[] byteArray = null;
        try (InputStream inputStream = new FileInputStream(f))
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int bytesRead =0;

            while ((bytesRead = inputStream.read(b)) != -1)
            {
                bos.write(b, 0, bytesRead);
            }

            byteArray = bos.toByteArray();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        return byteArray;
    }

    /**
     * If either bound is zero or negative, the decoded image is returned at its full size.
     */
    private Bitmap resizedBitmap(File file, Size size) {
        Bitmap image =  BitmapFactory.decodeFile(file.getAbsolutePath());
        int maxWidth = size.getWidth();
        int maxHeight = size.getHeight();
        if (maxHeight > 0 && maxWidth > 0) {
            int width = image.getWidth();
            int height = image.getHeight();
            // Float division keeps the fraction: 4000/3000 is 1.333 here, where integer division
            // would give 1.
            float ratioBitmap = (float) width / (float) height;
            float ratioMax = (float) maxWidth / (float) maxHeight;

            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            // The picture fits inside the box with its aspect ratio kept: when the box is wider
            // than the picture, the height is pinned (750x1000 stays 750x1000 in the default
            // 1000x1000 box); otherwise the width is (a 4000x3000 photo becomes 1000x750).
            if (ratioMax > ratioBitmap) {
                finalWidth = (int) ((float) maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) ((float) maxWidth / ratioBitmap);
            }
            // Filtering smooths the result. Images are scaled up as well as down, so a 500x500
            // picture becomes 1000x1000 in the default box.
            image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
            return image;
        } else {
            return image;
        }
    }
}
