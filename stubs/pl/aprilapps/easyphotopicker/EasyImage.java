// Stand-in for the EasyImage library (not served by any registry): only the members this app calls.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Opens the gallery or the camera and hands the picked image back as a file in the cache dir. */
public class EasyImage {

    public enum ImageSource { GALLERY, DOCUMENTS, CAMERA }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagePicked(File imageFile, ImageSource source, int type);

        void onCanceled(ImageSource source, int type);
    }

    // Kept below 0x10000 so support fragments may use them too.
    private static final int REQ_PICK_PICTURE_FROM_GALLERY = 0x3A01;
    private static final int REQ_TAKE_PICTURE = 0x3A02;

    private static final String PREFS = "pl.aprilapps.easyphotopicker";
    private static final String KEY_PHOTO_PATH = "last_photo_path";
    private static final String KEY_TYPE = "last_type";

    public static void openGallery(Activity activity, int type) {
        storeType(activity, type);
        activity.startActivityForResult(galleryIntent(), REQ_PICK_PICTURE_FROM_GALLERY);
    }

    public static void openGallery(Fragment fragment, int type) {
        storeType(fragment.getActivity(), type);
        fragment.startActivityForResult(galleryIntent(), REQ_PICK_PICTURE_FROM_GALLERY);
    }

    public static void openCamera(Activity activity, int type) {
        Intent intent = cameraIntent(activity, type);
        if (intent != null) {
            activity.startActivityForResult(intent, REQ_TAKE_PICTURE);
        }
    }

    public static void openCamera(Fragment fragment, int type) {
        Intent intent = cameraIntent(fragment.getActivity(), type);
        if (intent != null) {
            fragment.startActivityForResult(intent, REQ_TAKE_PICTURE);
        }
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity,
                                            Callbacks callbacks) {
        if (requestCode != REQ_PICK_PICTURE_FROM_GALLERY && requestCode != REQ_TAKE_PICTURE) {
            return;
        }
        ImageSource source = requestCode == REQ_TAKE_PICTURE ? ImageSource.CAMERA : ImageSource.GALLERY;
        int type = prefs(activity).getInt(KEY_TYPE, 0);
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(source, type);
            return;
        }
        try {
            if (source == ImageSource.CAMERA) {
                File photo = lastlyTakenButCanceledPhoto(activity);
                if (photo == null) {
                    throw new IOException("No photo file was remembered for the camera result");
                }
                prefs(activity).edit().remove(KEY_PHOTO_PATH).apply();
                callbacks.onImagePicked(photo, source, type);
            } else {
                Uri uri = data != null ? data.getData() : null;
                if (uri == null) {
                    throw new IOException("The gallery returned no image");
                }
                callbacks.onImagePicked(copyToCache(activity, uri), source, type);
            }
        } catch (Exception e) {
            callbacks.onImagePickerError(e, source, type);
        }
    }

    /** The file made for the last camera request, or null. */
    public static File lastlyTakenButCanceledPhoto(Context context) {
        String path = prefs(context).getString(KEY_PHOTO_PATH, null);
        // Here a path that is remembered but no longer exists still gives a File, which
        // handleActivityResult then passes to onImagePicked. EasyImage instead returns null when
        // the remembered file is gone.
        return path != null ? new File(path) : null;
    }

    private static Intent galleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return intent;
    }

    private static Intent cameraIntent(Context context, int type) {
        try {
            File file = newCacheFile(context);
            prefs(context).edit()
                    .putString(KEY_PHOTO_PATH, file.getAbsolutePath())
                    .putInt(KEY_TYPE, type)
                    .apply();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app writes the photo through the app's FileProvider (declared in the manifest).
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(context, context.getPackageName() + ".easyimage", file));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return intent;
        } catch (IOException e) {
            return null;
        }
    }

    private static File copyToCache(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        File file = newCacheFile(context);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
        return file;
    }

    private static File newCacheFile(Context context) throws IOException {
        return File.createTempFile("EasyImage_", ".jpg", context.getCacheDir());
    }

    private static void storeType(Context context, int type) {
        prefs(context).edit().putInt(KEY_TYPE, type).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
