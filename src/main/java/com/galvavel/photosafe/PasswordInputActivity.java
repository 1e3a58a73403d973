/*
 * Asks for the existing password before letting the user into the safe or on to changing the
 * password. Both buttons share one click handler, which checks the typed text against
 * PhotoSafeSettingDbAdapter; the adapter is opened in onCreate and closed in onDestroy. The
 * confirm button continues into the app through PhotoSafePromoteController, while the change
 * button hands over to PasswordSetupActivity in reset mode. startActivityToCheckPassword is the
 * static entry point that sends the user to setup or to this screen, depending on whether a
 * password is stored.
 */
package com.galvavel.photosafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galvavel.util.log.Logger;

import java.security.NoSuchAlgorithmException;

public class PasswordInputActivity extends PhotoSafeActivity implements View.OnClickListener {

    static final Logger logger = Logger.getLogger(PasswordInputActivity.class);

    private static final int DIALOG_INVALID_PASSWORD = 0;
    private static final int DIALOG_COULDNOT_VALIDATE = 2;

    private static final int REQUEST_PREP = 0;

    private TextView passwordView;
    private Button confirmButton;
    private Button changeButton;

    /**
     * Usable only between onCreate, which opens it, and onDestroy, which closes it.
     */
    private PhotoSafeSettingDbAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.password_input);

        confirmButton = (Button)findViewById(R.id.confirm);
        confirmButton.setOnClickListener(this);

        changeButton = (Button)findViewById(R.id.change);
        changeButton.setOnClickListener(this);

        passwordView = (TextView)findViewById(R.id.password);
        adapter = new PhotoSafeSettingDbAdapter(this);

        passwordView.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.close();
    }

    @Override
    public void onClick(View v) {
        // The same check runs for both buttons; which button was pressed matters only after a
        // successful match.
        String password = passwordView.getText().toString();
        boolean validate;
        try {
            validate = adapter.validatePassword(password);
        } catch (NoSuchAlgorithmException e) {
            logger.error("Cannot validate password", e);
            showDialog(DIALOG_COULDNOT_VALIDATE);
            return;
        }
        if (!validate) {
            showDialog(DIALOG_INVALID_PASSWORD);
        } else {
            try {
                // Stores the entered password again after a match; a failure is only logged and
                // does not stop the navigation below.
                adapter.setPassword(password);
            } catch (Exception e) {
                logger.error("Cannot set password", e);
            }
            if (confirmButton == v) {
                PhotoSafePromoteController.startActivity(this);
            } else if (changeButton == v) {
                Intent i = new Intent();
                // Makes PasswordSetupActivity show the reset layout with its cancel button; this
                // screen then finishes, so back does not return here.
                i.putExtra("RESET_PASSWORD", true);
                i.setClass(this, PasswordSetupActivity.class);
                startActivity(i);
                finish();
            }
        }
    }

    /**
     * showDialog calls this once per dialog id and reuses the dialog afterwards, so these
     * listeners must not depend on per-click state.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;

        switch(id) {
        case DIALOG_INVALID_PASSWORD:
            builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.alert_dialog_icon);
            builder.setMessage(R.string.password_invalid);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clears the rejected entry so the user types it again from scratch.
                    passwordView.setText("");
                }
            });
            dialog = builder.create();
            break;
        case DIALOG_COULDNOT_VALIDATE:
            builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.alert_dialog_icon);
            builder.setMessage(R.string.password_validate_failed);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog = builder.create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * The caller is finished after the next screen starts. Any exception, such as one from the
     * database check, is only logged and leaves the caller open; the adapter is closed in every
     * case.
     */
    public static void startActivityToCheckPassword(Activity activity) {

        // Check if the password is set or not.
        PhotoSafeSettingDbAdapter adapter = new PhotoSafeSettingDbAdapter(activity);
        try {
            // Defaults to first-time setup; only a stored password switches to the input screen.
            Class<?> nextActivity = PasswordSetupActivity.class;
            if (adapter.isPasswordSetup()) {
                nextActivity = PasswordInputActivity.class;
            }

            Intent i = new Intent();
            i.setClass(activity, nextActivity);
            activity.startActivity(i);
            activity.finish();
        } catch (Exception e) {
            logger.error("Cannot start activity to check password", e);
        } finally {
            adapter.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return PhotoSafeMenuHelper.createMenu(this, menu);
    }
}
