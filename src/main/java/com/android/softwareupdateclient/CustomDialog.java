/*
 * The client's message and choice dialogs: its Builder takes a title, a message, a single-choice
 * list and the yes/no buttons, and create() gives the dialog that shows them and calls their
 * listeners.
 */
package com.android.softwareupdateclient;

import android.app.AlertDialog;
import android.content.Context;

public class CustomDialog {

	public static class Builder extends AlertDialog.Builder {
		public Builder(Context context) {
			super(context);
		}
	}
}
