/*
 * Shows a single text-entry dialog for NvEventQueueActivity callers and reports its state by
 * polling. showTextField opens the dialog on the UI thread and binds it to a cookie, but only when
 * no field is already active. readTextField returns the current text and a Status value for that
 * cookie, and hideTextField dismisses the dialog and frees the slot for the next field. The OK and
 * cancel listeners set dialogStatus, which readTextField reads.
 */
package com.talvitia.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;

import com.talvitia.android.trainz.R;
import com.nvidia.devtech.NvEventQueueActivity;

public class N3vEditText 
{
	/**
	 * Returned as ints in TextData.status: 0 Unknown, 1 Pending, 2 Ok, 3 Cancel, 4 Error.
	 */
	private enum Status
	{
		Unknown(0),
		Pending(1),
		Ok(2),
		Cancel(3),
		Error(4);

		private int value;
		
		private Status(int val)
		{
			value = val;
		}
		
		public int GetValue()
		{
			return value;
		}
	}
	
	public class TextData
	{
		public String text;
		public int status;
	}
	
	/**
	 * -1 means no field is active; otherwise it holds the cookie passed to showTextField.
	 */
	private int activeCookie;
	/**
	 * volatile because the dialog listeners write it on the UI thread while readTextField may read
	 * it from the caller's thread.
	 */
	private volatile Status dialogStatus;
	private AlertDialog editBoxDialog;
	private EditText editBox;	
	/**
	 * Returned by readTextField after Cancel, so a cancelled edit yields the text the field was
	 * opened with.
	 */
	private String originalText;
	
	private static N3vEditText instance = null;

	/**
	 * Replaces the static instance that the UI-thread runnable in showTextField uses.
	 */
	public static N3vEditText createInstance() {

		instance = new N3vEditText();

		return instance;
	}
	
	public N3vEditText()
	{
		activeCookie = -1;
		dialogStatus = Status.Pending;
		try {		
			NvEventQueueActivity activity = NvEventQueueActivity.getInstance();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	
			editBox = new EditText( activity );
			editBox.setHint( R.string.EnterTextHere );
			
			builder.setView(editBox);
	
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialogStatus = Status.Ok;
				}
			});
	
			builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// dialog.cancel also fires the cancel listener below, and both paths set
					// Cancel.
					dialog.cancel();
					dialogStatus = Status.Cancel;
				}
			});
			
			// Covers dismissal by the back key as well as by the Cancel button.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialogStatus = Status.Cancel;
				}
			});
			
			editBoxDialog = builder.create();
		} catch (Exception ex) {
			System.out.println("N3vEditText::N3vEditText: Exception in constructor: " + ex.toString());
		}
	}	

	
	void showTextField(int left, int top, int right, int bottom, String text, int cookie, boolean isMultiLine, boolean isSecure) 
	{
		try {
			// A second show while a field is active is ignored, and the first cookie is kept.
			if (activeCookie == -1)
			{	
				dialogStatus = Status.Pending;
				
				originalText = text;
				
				int inputType = InputType.TYPE_CLASS_TEXT;
							
				if (isMultiLine) {
					inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
				}
							
				if (isSecure) {
					// The password variation combined with the text class hides typed characters.
					inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
				}
				
				editBox.setInputType(inputType);
				
				NvEventQueueActivity activity = NvEventQueueActivity.getInstance();
							
				final String iText = text;
				
				activity.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() {
						try {
							instance.editBox.setText(iText);
							instance.editBox.setSelectAllOnFocus(true);
							instance.editBoxDialog.show();
							instance.editBox.requestFocus();
							instance.editBox.selectAll();
						} catch (WindowManager.BadTokenException ex) {
							System.out.println("N3vEditText::showTextField.runOnUiThread() : Exception while showing dialog: " + ex.toString());
						}
					}
				});
				
				// Set right after posting, so readTextField accepts this cookie even before the
				// dialog appears.
				activeCookie = cookie;
			}
		} catch (WindowManager.BadTokenException ex) {
			System.out.println("N3vEditText::showTextField: Exception while creating dialog: " + ex.toString());
		}		
	}
	
	void hideTextField(int cookie) 
	{
		// The slot is cleared at once, while the dismiss itself happens later on the UI thread.
		dialogStatus = Status.Pending;
		activeCookie = -1;
		NvEventQueueActivity.getInstance().runOnUiThread(new Runnable() 
		{
			@Override
			public void run() {
				editBoxDialog.dismiss();
			}
		});
	}
	
	TextData readTextField(int cookie)
	{
		try {
			TextData ret = new TextData();
			ret.status = 0;
					
			// Pending returns the live text, Ok the edited text and Cancel the original text; any
			// other cookie gets Error with placeholder text.
			if (activeCookie == cookie) // existing dialog
			{
				if (dialogStatus == Status.Ok) {
					ret.text = editBox.getText().toString();
				} else if (dialogStatus == Status.Cancel) {
					ret.text = originalText;
				} else {
					ret.text = editBox.getText().toString();
				}
				
				ret.status = dialogStatus.GetValue();
			} else {
				ret.text = "Invalid Text Field";
				ret.status = Status.Error.GetValue();
			}
			
			return ret;
		} catch (Exception ex) {
			System.out.println("N3vEditText::readTextField: Exception while reading dialog: " + ex.toString());
			return null;
		}			
	}		
}
