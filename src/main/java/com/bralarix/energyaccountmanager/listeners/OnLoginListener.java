package com.bralarix.energyaccountmanager.listeners;

/**
 * Receives the token pair after a login, or a cancellation.
 */
public interface OnLoginListener {
    void onFinished(String authToken, String refreshToken);
    void onCancel();
}
