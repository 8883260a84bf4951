/*
 * Reusable dialog button handler that dismisses its dialog and does nothing else.
 */
package com.privavo.jd;

import android.app.Activity;
import android.content.DialogInterface;

// 关闭对话框，停留在当前界面
class DismissDialogListener implements DialogInterface.OnClickListener {
	DismissDialogListener(Activity activity) {
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
