package com.dorvilor.auth;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorvilor.services.IArtisanService;

/**
 * Asks for the editor's user name and password; OK logs in through
 * {@link AuthCredentials#login(IArtisanService, Context, String, String)} and closes the dialog.
 * The views are built in code, so the SDK ships no layout for it.
 */
public class LoginDialog extends Dialog {

    private final IArtisanService service;
    private final EditText userField;
    private final EditText passwordField;

    /**
     * @param context an activity context to show the dialog in
     * @param service the running service
     */
    public LoginDialog(Context context, IArtisanService service) {
        super(context);
        this.service = service;
        setTitle("Artisan Login");

        userField = new EditText(context);
        userField.setHint("User name");
        userField.setInputType(InputType.TYPE_CLASS_TEXT);

        passwordField = new EditText(context);
        passwordField.setHint("Password");
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        Button okButton = new Button(context);
        okButton.setText("OK");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(userField);
        layout.addView(passwordField);
        layout.addView(okButton);
        setContentView(layout);
    }

    private void submit() {
        AuthCredentials.login(service, getContext(), userField.getText().toString(),
                passwordField.getText().toString());
        dismiss();
    }
}
