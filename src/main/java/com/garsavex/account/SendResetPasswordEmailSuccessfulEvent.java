package com.garsavex.account;

/**
 * This indicates that the reset password email has been sent.
 */
public final class SendResetPasswordEmailSuccessfulEvent {
}
