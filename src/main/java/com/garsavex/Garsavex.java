/*
 * Collects the app-wide integer codes that label progress, start, done and failure messages for
 * guide, map, photo, node index and facilities database work, plus deletion, cancel and space-out
 * notices, along with an activity request code, a notification intent category and a billing
 * return code. Almost every message code is MESSAGE_BASE plus a fixed offset, so they all shift
 * together if the base changes. MESSAGE_VACUUMING_DATABASE and RETURN_CODE_GOOGLE_PLAY_BILLING are
 * literal values that do not shift.
 */
package com.garsavex;

/**
 * Constants used in the different Garsavex components
 */
public final class Garsavex {
	/**
	 * Zero, so each MESSAGE_BASE + n code below simply equals n, e.g. MESSAGE_GUIDE_ADD_DONE is 6.
	 */
	private static final int MESSAGE_BASE = 0;

	/**
	 * Written as a literal -1 rather than an offset, so it stays -1 whatever MESSAGE_BASE is set
	 * to.
	 */
	public static final int MESSAGE_VACUUMING_DATABASE = -1;

	// Guides:
	public static final int MESSAGE_GUIDE_DOWNLOAD_PROGRESS = MESSAGE_BASE + 3;
	public static final int MESSAGE_GUIDE_IMPORT_PROGRESS = MESSAGE_BASE + 4;
	public static final int MESSAGE_GUIDE_ADD_START = MESSAGE_BASE + 5;
	public static final int MESSAGE_GUIDE_ADD_DONE = MESSAGE_BASE + 6;
	public static final int MESSAGE_GUIDE_ADD_FAILED = MESSAGE_BASE + 7;
	public static final int MESSAGE_NO_SPACE_LEFT = MESSAGE_BASE + 8;

	// Maps:
	public static final int MESSAGE_MAP_DOWNLOAD_PROGRESS = MESSAGE_BASE + 10;
	public static final int MESSAGE_MAP_DOWNLOAD_START = MESSAGE_BASE + 11;
	public static final int MESSAGE_MAP_DOWNLOAD_DONE = MESSAGE_BASE + 12;
	public static final int MESSAGE_MAP_DOWNLOAD_FAILED = MESSAGE_BASE + 13;

	// Photos:
	public static final int MESSAGE_PHOTO_DOWNLOAD_PROGRESS = MESSAGE_BASE + 14;
	public static final int MESSAGE_PHOTO_DOWNLOAD_START = MESSAGE_BASE + 15;
	public static final int MESSAGE_PHOTO_DOWNLOAD_DONE = MESSAGE_BASE + 16;
	public static final int MESSAGE_PHOTO_DOWNLOAD_FAILED = MESSAGE_BASE + 17;

	// Guides:
	public static final int MESSAGE_DELETION_GUIDE_START = MESSAGE_BASE + 18;

	// Maps:
	public static final int MESSAGE_DELETION_MAP_START = MESSAGE_BASE + 20;

	// Photos:
	public static final int MESSAGE_DELETION_PHOTO_START = MESSAGE_BASE + 19;

	// Generic:
	public static final int MESSAGE_DELETION_PROGRESS = MESSAGE_BASE + 21;
	/**
	 * Deletion codes share one progress/done/failed set (21 to 23) after the per-type starts,
	 * which are guide 18, photo 19 and map 20 even though they are declared in guide, map, photo
	 * order.
	 */
	public static final int MESSAGE_DELETION_DONE = MESSAGE_BASE + 22;
	public static final int MESSAGE_DELETION_FAILED = MESSAGE_BASE + 23;
	public static final int MESSAGE_OPERATION_CANCELED = MESSAGE_BASE + 24;
	public static final int MESSAGE_DOWNLOAD_OPERATION_DONE = MESSAGE_BASE + 25;

	// Guide Node Index Databases
	public static final int MESSAGE_GUIDE_NODE_INDEX_DB_UNPACK_PROGRESS = MESSAGE_BASE + 26;
	/**
	 * Node index database codes run without gaps from 26 to 33.
	 */
	public static final int MESSAGE_GUIDE_NODE_INDEX_DB_DOWNLOAD_PROGRESS = MESSAGE_BASE + 27;
	public static final int MESSAGE_GUIDE_NODE_INDEX_DB_IMPORT_PROGRESS = MESSAGE_BASE + 28;
	public static final int MESSAGE_GUIDE_NODE_INDEX_DB_ADD_START = MESSAGE_BASE + 29;
	public static final int MESSAGE_GUIDE_NODE_INDEX_DB_ADD_DONE = MESSAGE_BASE + 30;
	public static final int MESSAGE_GUIDE_NODE_INDEX_DB_ADD_FAILED = MESSAGE_BASE + 31;
	public static final int MESSAGE_GUIDE_NODE_INDEX_DB_UNPACK_FAILED = MESSAGE_BASE + 32;
	public static final int MESSAGE_DELETION_GUIDE_NODE_INDEX_DB_START = MESSAGE_BASE + 33;

	public static final int MESSAGE_GUIDE_PURCHASE_CREATED_COUPON = MESSAGE_BASE + 34;

	/**
	 * Map sub-download progress codes run from 35 to 42, then the phrasebook code takes 43.
	 */
	public static final int MESSAGE_MAP_META_DOWNLOAD_PROGRESS = MESSAGE_BASE + 35;
	public static final int MESSAGE_MAP_COUNTRY_OVERVIEW_DOWNLOAD_PROGRESS = MESSAGE_BASE + 36;
	public static final int MESSAGE_MAP_MAIN_PACKAGE_DOWNLOAD_PROGRESS = MESSAGE_BASE + 37;
	public static final int MESSAGE_MAP_TEXTURES_DOWNLOAD_PROGRESS = MESSAGE_BASE + 38;
	public static final int MESSAGE_MAP_NAVIGATION_INDEX_DOWNLOAD_PROGRESS_1 = MESSAGE_BASE + 39;
	public static final int MESSAGE_MAP_NAVIGATION_INDEX_DOWNLOAD_PROGRESS_2 = MESSAGE_BASE + 40;
	public static final int MESSAGE_MAP_PROVIDER_INITIALIZATION_START = MESSAGE_BASE + 41;
	public static final int MESSAGE_MAP_PROVIDER_INITIALIZATION_FINISH = MESSAGE_BASE + 42;
	public static final int MESSAGE_PHRASEBOOK_DB_DOWNLOAD_PROGRESS = MESSAGE_BASE + 43;
	/**
	 * Also evaluates to 43, the same value as MESSAGE_PHRASEBOOK_DB_DOWNLOAD_PROGRESS.
	 */
	public static final int MESSAGE_MAP_FILES_COUNT = MESSAGE_BASE + 43;

	// Facilities Databases
	public static final int MESSAGE_FACILITIES_DB_UNPACK_PROGRESS = MESSAGE_BASE + 35;
	/**
	 * Facilities database codes cover 35 to 42, the same numbers as the map codes above, so
	 * MESSAGE_FACILITIES_DB_ADD_START and MESSAGE_MAP_TEXTURES_DOWNLOAD_PROGRESS are both 38.
	 */
	public static final int MESSAGE_FACILITIES_DB_DOWNLOAD_PROGRESS = MESSAGE_BASE + 36;
	public static final int MESSAGE_FACILITIES_DB_IMPORT_PROGRESS = MESSAGE_BASE + 37;
	public static final int MESSAGE_FACILITIES_DB_ADD_START = MESSAGE_BASE + 38;
	public static final int MESSAGE_FACILITIES_DB_ADD_DONE = MESSAGE_BASE + 39;
	public static final int MESSAGE_FACILITIES_DB_ADD_FAILED = MESSAGE_BASE + 40;
	public static final int MESSAGE_FACILITIES_DB_UNPACK_FAILED = MESSAGE_BASE + 41;
	public static final int MESSAGE_DELETION_FACILITIES_DB_START = MESSAGE_BASE + 42;

	//Garsavex Payments Web Payment Activity
	public static final int REQUEST_CODE_WEB_PURCHASE = MESSAGE_BASE + 10;

	public static final String GARSAVEX_NOTIFICATION_INTENT_CATEGORY = "com.garsavex.intent.category.GARSAVEX_NOTIFICATION";

	/**
	 * A fixed literal, not tied to MESSAGE_BASE.
	 */
	public static final int RETURN_CODE_GOOGLE_PLAY_BILLING = 12343;
}
