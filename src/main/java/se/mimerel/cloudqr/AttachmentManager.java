/*
 * Lets a host activity or fragment pick an image from the camera or gallery, turn it upright and
 * shrink it, then upload it unless skipUpload is set. openSourcePicker or openSource records the
 * chosen source and checks camera and storage permissions with EasyPermissions; once they are
 * held, openImageSource starts EasyImage. The host must pass its activity results to
 * handleActivityResult and its permission results to onRequestPermissionsResult. Results reach the
 * caller only through the empty hooks onImagePicked, onAttachmentUploaded and onFailure, which a
 * subclass overrides, while isUploading reports an upload in flight.
 */
package se.mimerel.cloudqr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.util.Size;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import se.mimerel.cloudqr.models.QrFile;
import se.mimerel.cloudqr.services.AppHolder;
import se.mimerel.cloudqr.services.AttachmentService;
import se.mimerel.cloudqr.services.CarehoodError;
import se.mimerel.cloudqr.services.Result;

public class AttachmentManager implements EasyPermissions.PermissionCallbacks {
    /**
     * Request code given to the app settings dialog shown after a permanent denial.
     */
    private static final int RC_SETTINGS_SCREEN = 2;
    /**
     * Marks this manager's own permission request, so onRequestPermissionsResult ignores results
     * meant for other requests.
     */
    private static final int RC_PERMISSIONS = 9000;
    private static final String[] cameraPermissions = new String[] {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Each constructor sets only one of activity and fragment. Context lookups try fragment first,
     * but openImageSource and askToActivatePermissions try activity first.
     */
    private Activity activity;
    private Fragment fragment;
    /**
     * Its width becomes the longest side of the picked image, and the whole size is passed to the
     * upload.
     */
    private Size size = AttachmentService.DEFAULT_SIZE;
    private QrFile attachment;
    private boolean isUploading = false;
    /**
     * Kept between openSource and the permission grant, which may arrive later through
     * onPermissionsGranted.
     */
    private EasyImage.ImageSource imageSource;
    /**
     * When true, the picked image is still rotated and handed to onImagePicked, but no upload
     * starts.
     */
    private Boolean skipUpload = false;

    public AttachmentManager(Activity activity) {
        this.activity = activity;
    }

    public AttachmentManager(Activity activity, Boolean skipUpload) {
        this.activity = activity;
        this.skipUpload = skipUpload;
    }

    public AttachmentManager(Fragment fragment) {
        this.fragment = fragment;
    }

    public AttachmentManager(Fragment fragment, Boolean skipUpload) {
        this.fragment = fragment;
        this.skipUpload = skipUpload;
    }

    public Size getSize() {
        return size;
    }

    public void setSize(Size size) {
        this.size = size;
    }

    public boolean isUploading() {
        return isUploading;
    }

    /**
     * Called with the rotated and rescaled file, before any upload begins.
     */
    public void onImagePicked(File file) {
    }

    public void onAttachmentUploaded(QrFile attachment) {
    }

    public void onFailure(CarehoodError error) {
    }

    /**
     * Turns the EXIF orientation tag into a rotation in degrees. Mirrored or transposed tags, a
     * missing tag and a failed read all give 0, so the image is left as it is.
     */
    private int getRotation(Uri uri) {
        try {
            int orientation = new ExifInterface(uri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                case ExifInterface.ORIENTATION_NORMAL:
                case ExifInterface.ORIENTATION_UNDEFINED:
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.w("se.mimerel.cloudqr", "Failed to get rotation from image.");
            return 0;
        }
    }

    private Bitmap getBitmapFromUri(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turning off density scaling keeps the decoded bitmap at the file's own pixel size, so
        // the scale below is worked out from true dimensions.
        options.inScaled = false;
        return BitmapFactory.decodeFile(uri.getPath(), options);
    }

    /**
     * Rotates by the EXIF angle and, when width is given, scales evenly so the longer side equals
     * width. The result overwrites the same file as JPEG at quality 90.
     */
    private File rotateImage(File file, Float width) {
        Uri uri = Uri.fromFile(file);
        int degrees = getRotation(uri);
        Bitmap bitmap = getBitmapFromUri(uri);

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);

        if (width != null) {
            // The longer side is the same before and after a 90 or 270 turn, so measuring before
            // rotating still works. For example, a 4000x3000 photo with width 1024 gives 1024/4000
            // = 0.256 and ends as 1024x768, or 768x1024 if turned by 90.
            float max = Math.max(bitmap.getWidth(), bitmap.getHeight());
            float scaleSize = width / max;

            matrix.postScale(scaleSize, scaleSize);
        }

        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        // The source bitmap is freed as soon as the transformed copy exists.
        bitmap.recycle();

        FileOutputStream out = null;
        try {
            // Writing to the input path replaces the picked file instead of making a new one.
            out = new FileOutputStream(uri.getPath());
            result.compress(Bitmap.CompressFormat.JPEG, 90, out);
            result.recycle();
        }
        catch (Exception ex) {
            // A write failure is only printed; the caller still gets a File for the same path.
            ex.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Throwable ignore) {
            }
        }
        return new File(uri.getPath());
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Taken once, so the picker and the cancel cleanup below both use the same context.
        Activity context = fragment != null ? fragment.getActivity() : activity;
        EasyImage.handleActivityResult(requestCode, resultCode, data, context, new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                onFailure(new CarehoodError(e.getMessage(), 0));
            }

            @Override
            public void onImagePicked(File file, EasyImage.ImageSource source, int type) {
                Log.i("se.mimerel.cloudqr", "onImagePicked");
                // The file is rewritten before the hook and the upload, so both see the upright,
                // shrunk image.
                file = rotateImage(file, (float)size.getWidth());
                AttachmentManager.this.onImagePicked(file);

                if (!skipUpload) {
                    // Set before the upload starts and cleared in both the success and failure
                    // callbacks.
                    isUploading = true;
                    AttachmentService service = new AttachmentService();
                    service.upload(file, size, new Result<QrFile>() {
                        @Override
                        public void onSuccess(QrFile response) {
                            // The last uploaded attachment is kept before the hook runs.
                            attachment = response;
                            isUploading = false;
                            onAttachmentUploaded(attachment);
                        }

                        @Override
                        public void onFailure(CarehoodError error) {
                            Log.e("AttachmentManager", "Failed to upload attachment", error);
                            isUploading = false;
                            AttachmentManager.this.onFailure(error);
                        }
                    });
                }
            }

            @Override
            public void onCanceled(EasyImage.ImageSource source, int type) {
                // A cancelled camera capture can leave an unused photo file behind, so it is
                // deleted; gallery cancels leave nothing to remove.
                if (source == EasyImage.ImageSource.CAMERA) {
                    File photoFile = EasyImage.lastlyTakenButCanceledPhoto(context);
                    if (photoFile != null) photoFile.delete();
                }
            }
        });
    }


    public void openSourcePicker(View v) {
        // The menu pops up anchored to the view that was tapped.
        PopupMenu popup = new PopupMenu(fragment != null ? fragment.getActivity() : activity, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_imagepicker_actions, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Items other than camera and gallery return false, so the menu handles them.
                if (menuItem.getItemId() == R.id.imageFromCamera) {
                    openCamera();
                    return true;
                } else if (menuItem.getItemId() == R.id.imageFromGallery) {
                    openGallery();
                    return true;
                }
                return false;
            }
        });

        popup.show();
    }

    public void openGallery() {
        openSource(EasyImage.ImageSource.GALLERY);
    }

    public void openCamera() {
        openSource(EasyImage.ImageSource.CAMERA);
    }

    public void openSource(EasyImage.ImageSource imageSource) {
        // Stored first because, if permission must be requested, the source is opened later from
        // onPermissionsGranted.
        this.imageSource = imageSource;
        requestPermissions();
    }


    private void requestPermissions() {
        Context context = fragment != null ? fragment.getActivity() : activity;

        // If the permissions are already granted, the source opens at once. Otherwise the request
        // goes through the fragment or activity, whose result the host hands on to
        // onRequestPermissionsResult.
        if (EasyPermissions.hasPermissions(
                context, cameraPermissions)) {
            openImageSource();
        } else {
            EasyPermissions.requestPermissions(
                    fragment != null ? fragment : activity, AppHolder.getString(R.string.permission_write_storage_description),
                    RC_PERMISSIONS, cameraPermissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Hands the result of this manager's own request to EasyPermissions, with this manager as
        // the receiver of onPermissionsGranted or onPermissionsDenied.
        if (requestCode == RC_PERMISSIONS) {
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        openImageSource();
    }

    private void openImageSource() {
        // If neither activity nor fragment is set, nothing opens.
        if (activity != null) {
            switch (imageSource) {
                case CAMERA:
                    EasyImage.openCamera(activity, 0);
                    break;
                case GALLERY:
                    EasyImage.openGallery(activity, 0);
                    break;
            }
        } else if (fragment != null) {
            switch (imageSource) {
                case CAMERA:
                    EasyImage.openCamera(fragment, 0);
                    break;
                case GALLERY:
                    EasyImage.openGallery(fragment, 0);
                    break;
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial leads to the settings dialog. An ordinary denial does nothing,
        // and the user may try again.
        if (EasyPermissions.somePermissionPermanentlyDenied(fragment != null ? fragment : activity, perms)) {
            askToActivatePermissions();
        }
    }

    private void askToActivatePermissions() {
        AppSettingsDialog dialog;
        // Both branches build the same dialog; only its host differs.
        if (activity != null) {
            dialog = new AppSettingsDialog.
                    Builder(activity, AppHolder.getString(R.string.rationale_ask_again))
                    .setTitle(AppHolder.getString(R.string.title_settings_dialog))
                    .setPositiveButton(AppHolder.getString(R.string.yes))
                    .setNegativeButton(AppHolder.getString(R.string.cancel), null)
                    .setRequestCode(RC_SETTINGS_SCREEN)
                    .build();
        } else {
            dialog = new AppSettingsDialog.
                    Builder(fragment, AppHolder.getString(R.string.rationale_ask_again))
                    .setTitle(AppHolder.getString(R.string.title_settings_dialog))
                    .setPositiveButton(AppHolder.getString(R.string.yes))
                    .setNegativeButton(AppHolder.getString(R.string.cancel), null)
                    .setRequestCode(RC_SETTINGS_SCREEN)
                    .build();
        }

        dialog.show();
    }
}
