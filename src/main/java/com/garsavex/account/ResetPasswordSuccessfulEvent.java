package com.garsavex.account;

/**
 * This indicates that the password has been reset with the emailed code.
 */
public final class ResetPasswordSuccessfulEvent {
}
