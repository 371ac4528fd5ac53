// Stand-in for the EasyPermissions library (not served by any registry): only the members this app calls.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class EasyPermissions {

    public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    public static boolean hasPermissions(Context context, String... perms) {
        // A null context gives false in this stub; the library throws an IllegalArgumentException.
        if (context == null) {
            return false;
        }
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Requests straight away; host is an Activity (or a Context that is one) or a support Fragment. */
    public static void requestPermissions(Object host, String rationale, int requestCode, String... perms) {
        // Does not check for permissions already held and shows no rationale dialog. The library
        // skips the request when all permissions are granted, and shows the rationale first when
        // the system asks for one.
        if (host instanceof Fragment) {
            ((Fragment) host).requestPermissions(perms, requestCode);
        } else if (host instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) host, perms, requestCode);
        } else {
            throw new IllegalArgumentException("Host must be an Activity or a support Fragment: " + host);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        if (receivers == null) {
            return;
        }
        for (Object receiver : receivers) {
            if (!(receiver instanceof PermissionCallbacks)) {
                continue;
            }
            PermissionCallbacks callbacks = (PermissionCallbacks) receiver;
            // Methods annotated with AfterPermissionGranted are never run here, unlike in the
            // library.
            if (!granted.isEmpty()) {
                callbacks.onPermissionsGranted(requestCode, granted);
            }
            if (!denied.isEmpty()) {
                callbacks.onPermissionsDenied(requestCode, denied);
            }
        }
    }

    /** True when a permission is not granted and the host would not show a rationale for it. */
    public static boolean somePermissionPermanentlyDenied(Object host, List<String> perms) {
        if (host == null || perms == null) {
            return false;
        }
        for (String perm : perms) {
            if (isPermanentlyDenied(host, perm)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPermanentlyDenied(Object host, String perm) {
        if (host instanceof Fragment) {
            Fragment fragment = (Fragment) host;
            Context context = fragment.getActivity();
            return context != null
                    && ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED
                    && !fragment.shouldShowRequestPermissionRationale(perm);
        }
        if (host instanceof Activity) {
            Activity activity = (Activity) host;
            return ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);
        }
        return false;
    }
}
