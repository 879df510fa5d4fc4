/*
 * Serializable button-click callback, so it can travel in fragment arguments.
 */
package ru.pelraro.ctrl.dialogs;

import android.content.DialogInterface;

import java.io.Serializable;

public interface OnDialogButtonClick extends Serializable {

	void onButtonClick(DialogInterface dialog, int which);
}
