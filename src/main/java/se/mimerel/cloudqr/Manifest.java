/*
 * Permission name strings that AttachmentManager checks and requests before opening an image
 * source.
 */
package se.mimerel.cloudqr;

public final class Manifest {
    public static final class permission {
        public static final String CAMERA = "android.permission.CAMERA";
        public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    }
}
