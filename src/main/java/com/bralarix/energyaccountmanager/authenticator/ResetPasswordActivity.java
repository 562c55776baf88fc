/*
 * Shows the activity_reset_password layout and nothing more; it reads no intent extras and sets no
 * result.
 */
package com.bralarix.energyaccountmanager.authenticator;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bralarix.energyaccountmanager.R;

public class ResetPasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
    }
}
