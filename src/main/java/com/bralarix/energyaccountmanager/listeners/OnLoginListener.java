package com.bralarix.energyaccountmanager.listeners;

/**
 * Receives the account name and auth token after a login, or a cancellation.
 */
public interface OnLoginListener {
    void onFinished(String accountName, String authToken);
    void onCancel();
}
