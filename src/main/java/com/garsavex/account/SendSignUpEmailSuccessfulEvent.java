package com.garsavex.account;

/**
 * This indicates that the sign-up email has been sent.
 */
public final class SendSignUpEmailSuccessfulEvent {
}
