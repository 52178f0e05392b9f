/*
 * Shows and hides one loading dialog, held in a static field shared by all callers. show builds
 * the dialog on first use or once its owner activity is finishing or destroyed, and otherwise
 * re-shows the stored one; dismiss hides it but keeps it for reuse.
 */
package com.bytedance.android.openliveplugin;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

public class LiveLoadingDialog {
    /**
     * Built once and reused while the activity it was built for lives; rebuilt for the next show
     * call once that activity has finished.
     */
    static Dialog loadingDialog;

    /**
     * Returns true only when a visible dialog was hidden.
     */
    public static boolean dismiss() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            return true;
        }
        return false;
    }

    public static void show(final Activity hostActivity) {
        if (hostActivity == null) {
            return;
        }
        final float density = hostActivity.getResources().getDisplayMetrics().density;
        // While the old owner is alive, its dialog is reused even if hostActivity is a different
        // activity.
        if (loadingDialog == null || loadingDialog.getOwnerActivity().isFinishing()
                || loadingDialog.getOwnerActivity().isDestroyed()) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(hostActivity);
            builder.setCancelable(true);
            View view = hostActivity.getLayoutInflater().inflate(R.layout.layout_live_dialog_loading_holo_video, null);
            view.findViewById(R.id.iv_loading_exit).setOnClickListener((View v) -> {
            });
            builder.setView(view);
            loadingDialog = builder.create();
            loadingDialog.setOwnerActivity(hostActivity);
            // With no window, the new dialog is stored but not shown.
            if (loadingDialog.getWindow() != null) {
                loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                loadingDialog.getWindow().setDimAmount(0);
                loadingDialog.show();
                // The size is set after show. With density 2.0 this gives 184 by 160 pixels.
                loadingDialog.getWindow().setLayout(Math.round(92 * density), Math.round(80 * density));
            }
        } else if (!loadingDialog.isShowing()) {
            // A dialog that is already visible is left as it is.
            loadingDialog.show();
        }
    }
}
