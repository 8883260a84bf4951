/*
 * Dialog button handler that finishes the activity held in PayActivity.mainGroupActivity, which
 * must be set before the button is pressed.
 */
package com.privavo.jd;

import android.app.Activity;
import android.content.DialogInterface;

// 退出程序：关闭主界面
class ExitDialogListener implements DialogInterface.OnClickListener {
	ExitDialogListener(Activity activity) {
	}

	public void onClick(DialogInterface dialog, int which) {
		PayActivity.mainGroupActivity.finish();
	}
}
