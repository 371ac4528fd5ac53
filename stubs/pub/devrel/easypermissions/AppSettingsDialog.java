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

    private final Builder settings;

    private AppSettingsDialog(Builder settings) {
        this.settings = settings;
    }

    public void show() {
        final Activity activity = settings.activity;
        final Fragment fragment = settings.fragment;
        final Context context = fragment != null ? fragment.getActivity() : activity;
        if (context == null) {
            return;
        }
        // Shows the dialog in the host itself, where the library opens it from its own holder
        // activity.
        new AlertDialog.Builder(context)
                .setTitle(settings.title)
                .setMessage(settings.rationale)
                .setCancelable(false)
                .setPositiveButton(settings.positiveButton != null
                                ? settings.positiveButton : context.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", context.getPackageName(), null));
                                if (fragment != null) {
                                    fragment.startActivityForResult(intent, settings.requestCode);
                                } else {
                                    activity.startActivityForResult(intent, settings.requestCode);
                                }
                            }
                        })
                .setNegativeButton(settings.negativeButton != null
                                ? settings.negativeButton : context.getString(android.R.string.cancel),
                        settings.negativeListener)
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
        /**
         * Unless setRequestCode is called, the settings screen starts with -1, and Android returns
         * no result for a negative request code; the library uses its own default code instead.
         */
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
