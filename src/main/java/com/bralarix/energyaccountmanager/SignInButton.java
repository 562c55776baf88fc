/*
 * Custom view that puts the energy_sign_in_button layout inside a FrameLayout; each of the three
 * constructors calls init, so the button looks the same whether built from code or inflated from
 * XML.
 */
package com.bralarix.energyaccountmanager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class SignInButton extends FrameLayout {

    public SignInButton(Context context) {
        super(context);
        init(context);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SignInButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated with no parent and then added to this frame, so its root becomes
        // a child of the button.
        addView(inflater.inflate(R.layout.energy_sign_in_button, null, false));
    }
}
