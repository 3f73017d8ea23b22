package com.garsavex.models;

import android.content.Context;

import com.garsavex.AppState;
import com.garsavex.R;

public enum Publisher {

	NONE(0),

	MARCO_POLO(1),

	FODORS_TRAVEL(2),

	WIKIPEDIA(3),

	GARSAVEX(4),

	WIKIPEDIA_ADAPTED(5),

	QUANDOO(6),

	BOOKING_COM(7),

	GET_YOUR_GUIDE(8),

	YELP(9),

	WIKIVOYAGE(10),

	FOURSQUARE(11);

	public final int id;

	Publisher(int id) {
		this.id = id;
	}

	/**
	 * Ids not matched give NONE, never null.
	 */
	public static Publisher fromPublisherId(int id) {

		for (Publisher publisher : Publisher.values()) {
			if (publisher.id == id) {
				return publisher;
			}
		}

		return NONE;
	}

	/**
	 * The mapping from author id comes from the server config in AppState, so this depends on that
	 * config being loaded.
	 */
	public static Publisher fromAuthorId(int id) {

		return AppState.getInstance().getServerConfig().getPublisherForAuthorId(id);
	}

	/**
	 * Only four partners have a publisher of their own; every other partner maps to NONE.
	 */
	public static Publisher fromAffiliate(AffiliatePartner partner) {

		switch (partner) {
			case BOOKING_COM:
				return BOOKING_COM;
			case YELP:
				return YELP;
			case QUANDOO:
				return QUANDOO;
			case FOURSQUARE:
				return FOURSQUARE;
			default:
				return NONE;
		}
	}

	/**
	 * Returns the default publisher for the specified language.
	 * @param language the language for which the publisher should be returned
	 * @param context context used to read the configured default publisher
	 * @return the default publisher.
	 */
	public static Publisher getDefaultForLanguage(Language language, Context context)
	{
		// Check whether a specific publisher is defined.
		String defaultPublisher = context.getString(R.string.default_publisher);

		// An empty resource string means no override; a value must equal a constant's name
		// exactly, case included, or the language rules below apply.
		if (!defaultPublisher.isEmpty())
		{
			for (Publisher publisher : Publisher.values())
			{
				if (publisher.name().equals(defaultPublisher))
				{
					return publisher;
				}
			}
		}

		switch (language)
		{
			case en:
				return FODORS_TRAVEL;

			case de:
				return MARCO_POLO;

			case ru:
				return WIKIPEDIA;

			default:
				return NONE;
		}
	}

}
