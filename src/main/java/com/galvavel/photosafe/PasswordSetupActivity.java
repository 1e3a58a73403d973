/*
 * Lets the user choose a password, either the first time or as a reset reached from
 * PasswordInputActivity with the RESET_PASSWORD extra set. The extra picks the layout in onCreate,
 * and only the reset layout wires a cancel button, so cancelButton stays null during first-time
 * setup. The confirm handler checks that the first field is not empty and that both fields match,
 * then saves through PhotoSafeSettingDbAdapter and moves on through PhotoSafePromoteController.
 * Validation failures show a dialog that clears both fields.
 */
package com.galvavel.photosafe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galvavel.util.StringUtil;
import com.galvavel.util.log.Logger;

public class PasswordSetupActivity extends PhotoSafeActivity implements View.OnClickListener {

    private static final Logger logger = Logger.getLogger(PasswordSetupActivity.class);

    private static final int DIALOG_PASSWORD_EMPTY = 0;
    private static final int DIALOG_PASSWORD_MISMATCH = 1;
    private static final int DIALOG_COULDNOT_SAVE = 3;

    private TextView password1View;
    private TextView password2View;
    private Button confirmButton;
    /**
     * Null unless in reset mode; comparing the clicked view with it is then simply false.
     */
    private Button cancelButton;

    /**
     * Opened in onCreate and closed in onDestroy.
     */
    private PhotoSafeSettingDbAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        boolean resetPassword = false;
        // With no extras, as on a launch from startActivityToCheckPassword, the activity stays in
        // first-time setup mode.
        if (b != null) {
            resetPassword = b.getBoolean("RESET_PASSWORD", false);
        }

        if (resetPassword) {
            setContentView(R.layout.password_reset);

            cancelButton = (Button)findViewById(R.id.cancel);
            cancelButton.setOnClickListener(this);
        } else {
            setContentView(R.layout.password_setup);
        }

        confirmButton = (Button)findViewById(R.id.confirm);
        confirmButton.setOnClickListener(this);

        password1View = (TextView)findViewById(R.id.password1);
        password2View = (TextView)findViewById(R.id.password2);
        adapter = new PhotoSafeSettingDbAdapter(this);

        password1View.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.close();
    }

    @Override
    public void onClick(View v) {
        if (v == confirmButton) {
            String password1 = password1View.getText().toString();
            String password2 = password2View.getText().toString();

            // Emptiness is checked before matching, so two empty fields show the empty-password
            // dialog, not the mismatch one.
            if (StringUtil.isEmpty(password1)) {
                showDialog(DIALOG_PASSWORD_EMPTY);
            } else if (!StringUtil.equals(password1, password2)) {
                showDialog(DIALOG_PASSWORD_MISMATCH);
            } else {
                try {
                    // Reached only when both entries are non-empty and equal; a save failure keeps
                    // the user on this screen with the entries intact.
                    adapter.setPassword(password1);
                } catch (Exception e) {
                    logger.error("Cannot set password", e);
                    showDialog(DIALOG_COULDNOT_SAVE);
                    return;
                }

                PhotoSafePromoteController.startActivity(this);
            }
        } else if (v == cancelButton) {
            // Leaves the stored password unchanged and continues just as a confirm would.
            PhotoSafePromoteController.startActivity(this);
        }
    }

    /**
     * Each dialog is built once per id and then reused by showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;

        switch(id) {
        case DIALOG_PASSWORD_EMPTY:
            builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.alert_dialog_icon);
            builder.setMessage(R.string.password_empty);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clearPassword();
                }
            });
            // Dismissing with back also clears the fields, so a rejected entry never stays on
            // screen.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    clearPassword();
                }
            });
            dialog = builder.create();
            break;
        case DIALOG_PASSWORD_MISMATCH:
            builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.alert_dialog_icon);
            builder.setMessage(R.string.password_mismatch);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clearPassword();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    clearPassword();
                }
            });
            dialog = builder.create();
            break;
        case DIALOG_COULDNOT_SAVE:
            builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.alert_dialog_icon);
            builder.setMessage(R.string.password_save_failed);
            // The fields are kept so the user can retry the save without retyping.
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
     * Clears both fields together so the next check never compares a new entry with a stale one;
     * focus returns to the first field.
     */
    private void clearPassword() {
        password1View.setText("");
        password2View.setText("");
        password1View.requestFocus();
    }
}
