// Stand-in for the EasyPermissions library's AppSettingsDialog (not served by any registry): only the members this app calls.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

/** Asks the user to open the app's system settings screen; started for result with the request code. */
public class AppSettingsDialog {

    private final Activity activity;
    private final Fragment fragment;
    private final String rationale;
    private final String title;
    private final String positiveButton;
    private final String negativeButton;
    private final DialogInterface.OnClickListener negativeListener;
    private final int requestCode;

    private AppSettingsDialog(Builder builder) {
        this.activity = builder.activity;
        this.fragment = builder.fragment;
        this.rationale = builder.rationale;
        this.title = builder.title;
        this.positiveButton = builder.positiveButton;
        this.negativeButton = builder.negativeButton;
        this.negativeListener = builder.negativeListener;
        this.requestCode = builder.requestCode;
    }

    public void show() {
        final Context context = fragment != null ? fragment.getActivity() : activity;
        if (context == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(positiveButton != null ? positiveButton : context.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", context.getPackageName(), null));
                                if (fragment != null) {
                                    fragment.startActivityForResult(intent, requestCode);
                                } else {
                                    activity.startActivityForResult(intent, requestCode);
                                }
                            }
                        })
                .setNegativeButton(negativeButton != null ? negativeButton : context.getString(android.R.string.cancel),
                        negativeListener)
                .show();
    }

    public static class Builder {
        private final Activity activity;
        private final Fragment fragment;
        private final String rationale;
        private String title;
        private String positiveButton;
        private String negativeButton;
        private DialogInterface.OnClickListener negativeListener;
        private int requestCode = -1;

        public Builder(Activity host, String rationale) {
            this.activity = host;
            this.fragment = null;
            this.rationale = rationale;
        }

        public Builder(Fragment host, String rationale) {
            this.activity = null;
            this.fragment = host;
            this.rationale = rationale;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setPositiveButton(String text) {
            this.positiveButton = text;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeButton = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(this);
        }
    }
}
