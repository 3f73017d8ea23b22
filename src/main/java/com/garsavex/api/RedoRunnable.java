package com.garsavex.api;

/**
 * Runs an API call again; handed to an {@link APITaskListener} so it can retry the call later.
 */
public interface RedoRunnable extends Runnable {
}
