package com.garsavex.activities.fragments;

import com.garsavex.helpers.filtering.PlaceFilterOptions;

/**
 * Wraps {@link PlaceFilterOptions} objects that were loaded asynchronously.
 * The caller id identifies the object that requested the options.
 */
public class PlaceFilterOptionsLoadedEvent{
	
	/**
	 * Hash code of the requesting object; distinct objects can share a hash code, so isFor can
	 * match more than one receiver.
	 */
	private final int callerId;
	
	/**
	 * The options that were (supposedly) saved before.
	 */
	public final PlaceFilterOptions savedOptions;
	
	/**
	 * The options that were (supposedly) generated from defaults and the given guide.
	 */
	public final PlaceFilterOptions defaultOptions;

	/**
	 * Generates an event with the given caller id and the two filter options.
	 * @param callerId the caller id identifying the receiver of the event, see {@link #getCallerId(Object)}
	 * @param savedOptions the options that were (supposedly) saved before.
	 * @param defaultOptions the options that were (supposedly) generated from defaults and the given guide.
	 */
	PlaceFilterOptionsLoadedEvent(final int callerId, PlaceFilterOptions savedOptions, PlaceFilterOptions defaultOptions) {
		this.callerId = callerId;
		this.savedOptions = savedOptions;
		this.defaultOptions = defaultOptions;
	}

	/**
	 * Determines if the given object was the source of the {@link PlaceFilterOptions FilterOption} call.
	 * @param source the object to check, must not be {@code null}
	 * @return {@code true} if the two share the same {@link #getCallerId(Object) Caller-Id}, otherwise {@code false}
	 */
	public boolean isFor(Object source){
		// Compares hash codes only, not identity.
		return getCallerId(source) == callerId;
	}
	
	/**
	 * Returns the caller id of the given object.
	 * @param callerObject the object, must not be {@code null}
	 * @return hash-code of {@code callerObject}
	 */
	public static int getCallerId(Object callerObject){
		// Uses the object's own hashCode, so objects whose hashCode follows their contents are
		// seen as the same caller.
		return callerObject.hashCode();
	}
}
