/*
 * Checked exception with no extra state; the login task catches it to report a credentials error
 * rather than a general one.
 */
package com.bralarix.energyaccountmanager.exceptions;

public class InvalidCredentialsException extends Exception {
}
