package com.garsavex.migration;

/**
 * This exception is to be thrown if something goes wrong while migrating
 * and there is no way to recover.
 */
public final class UnrecovarableMigrationException extends RuntimeException {
	/**
	 * Unchecked, so it can pass through migrate and Callable signatures without being declared.
	 */
	public UnrecovarableMigrationException(String message, Throwable e) {
		super(message, e);
	}
}
