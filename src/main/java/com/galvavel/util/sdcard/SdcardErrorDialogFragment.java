/*
 * The public showDialog overloads all funnel into one private showDialog. That method packs the
 * message resource, mail address, optional detail, a stack trace rendered to text and the finish
 * flag into the fragment's arguments, then shows the fragment. onCreateDialog, sendReport and
 * onDismiss read only those arguments, so a recreated fragment rebuilds the same dialog. The
 * Report button mails the message, detail, trace and SdcardUtil's storage state to the given
 * address. onDismiss can then close the host activity.
 */
package com.galvavel.util.sdcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.galvavel.photosafe.R;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Tells the user that storage could not be used and offers to mail a report with the detail, the
 * exception's stack trace and the storage state. With finishActivity the activity closes with
 * the dialog.
 */
public class SdcardErrorDialogFragment extends DialogFragment {
	private static final String TAG = "sdcard_error";
	private static final String ARG_EMAIL = "email";
	private static final String ARG_MESSAGE = "messageResId";
	private static final String ARG_DETAIL = "detail";
	private static final String ARG_TRACE = "trace";
	private static final String ARG_FINISH = "finishActivity";

	/**
	 * Every overload passes null for whatever it does not take and false for finishActivity,
	 * except the one that takes the flag explicitly.
	 */
	public static void showDialog(FragmentActivity fa, String email, int messageResId) {
		showDialog(fa, email, messageResId, null, null, false);
	}

	public static void showDialog(FragmentActivity fa, String email, int messageResId, String detail) {
		showDialog(fa, email, messageResId, detail, null, false);
	}

	public static void showDialog(FragmentActivity fa, String email, int messageResId, Exception ex) {
		showDialog(fa, email, messageResId, null, ex, false);
	}

	public static void showDialog(FragmentActivity fa, String email, int messageResId, String detail, Exception ex) {
		showDialog(fa, email, messageResId, detail, ex, false);
	}

	public static void showDialog(FragmentActivity fa, String email, int messageResId, String detail,
			boolean finishActivity) {
		showDialog(fa, email, messageResId, detail, null, finishActivity);
	}

	private static void showDialog(FragmentActivity fa, String email, int messageResId, String detail, Exception ex,
			boolean finishActivity) {
		Bundle args = new Bundle();
		args.putString(ARG_EMAIL, email);
		args.putInt(ARG_MESSAGE, messageResId);
		args.putString(ARG_DETAIL, detail);
		// Rendering the trace to text here keeps the arguments to strings, an int and a boolean; a
		// null exception leaves the trace argument null, so the report omits it.
		args.putString(ARG_TRACE, ex == null ? null : getStackTrace(ex));
		args.putBoolean(ARG_FINISH, finishActivity);
		SdcardErrorDialogFragment fragment = new SdcardErrorDialogFragment();
		fragment.setArguments(args);
		fragment.show(fa.getSupportFragmentManager(), TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.sdcard_error_title);
		builder.setMessage(args.getInt(ARG_MESSAGE));
		builder.setPositiveButton(R.string.report, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				sendReport();
			}
		});
		// OK only dismisses, but dismissal from either button still reaches onDismiss, which may
		// finish the activity.
		builder.setNegativeButton(R.string.ok, null);
		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		Activity activity = getActivity();
		// A dialog dismissed only for a configuration change does not close the activity.
		if (getArguments().getBoolean(ARG_FINISH) && activity != null && !activity.isChangingConfigurations()) {
			activity.finish();
		}
	}

	private void sendReport() {
		Activity activity = getActivity();
		Bundle args = getArguments();
		String title = activity.getString(R.string.sdcard_error_title);
		StringBuilder body = new StringBuilder();
		// Example: with a detail and a trace, the body is the message, a blank line, the detail, a
		// blank line, the trace and a newline, followed by the storage lines; a missing detail or
		// trace drops only its part.
		body.append(activity.getString(args.getInt(ARG_MESSAGE))).append("\n\n");
		String detail = args.getString(ARG_DETAIL);
		if (detail != null) {
			body.append(detail).append("\n\n");
		}
		String trace = args.getString(ARG_TRACE);
		if (trace != null) {
			body.append(trace).append("\n");
		}
		body.append(SdcardUtil.getSdcardDebugInfo(activity));

		Intent intent = new Intent(Intent.ACTION_SEND);
		// This type asks the chooser for apps that take a mail message rather than any text
		// sharer.
		intent.setType("message/rfc2822");
		// EXTRA_EMAIL takes an array of addresses; here it holds just the one passed to
		// showDialog.
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { args.getString(ARG_EMAIL) });
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, body.toString());
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// No app takes the mail, so the report is dropped.
		}
	}

	/**
	 * printStackTrace writes the cause chain as well, so the report shows every nested exception.
	 */
	private static String getStackTrace(Exception ex) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
