-- Schema of the asset initial_guidedata.sqlite, which DatabaseHelper copies for every database
-- (core, guides, facilities, phrasebook: DatabaseType), so it holds the tables of all four. The
-- stand-in backend runs this same file to build the guide, facilities and phrasebook files it sends.
-- Column names are those of the models' @DatabaseField annotations and of the DAOs' SQL.
-- PRAGMA user_version stays 0: DatabaseHelper opens version 1 and has no downgrade.
--
-- Tables that the app writes keep the models' uniqueCombo keys; a row created again for the same
-- key replaces the old one (ExchangeRatesManager and PreviewRestrictionManager create() existing
-- rows, and a map install or upgrade its LocationMapEntry). Content tables, which only the server fills, carry no constraints.

-- ---------------------------------------------------------------- core
CREATE TABLE Guide (guideId INTEGER, linkedUserId INTEGER, locationType INTEGER, linkedUserEmail TEXT,
  isValue INTEGER, isDeleted INTEGER, key TEXT, created INTEGER, lastDownloadedPhotos INTEGER,
  lastDownloadedFacilities INTEGER, lastDownloadedPhrasebook INTEGER, mobileSaleId INTEGER, fallbackName TEXT,
  UNIQUE (guideId, linkedUserId) ON CONFLICT REPLACE);
CREATE TABLE GuideLanguage (guideId INTEGER, language TEXT, name TEXT, productType INTEGER,
  lastDownloadedGuide INTEGER,
  UNIQUE (guideId, language) ON CONFLICT REPLACE);
CREATE TABLE PlaceList (placeListId TEXT PRIMARY KEY, name TEXT, userId INTEGER, sequence INTEGER,
  guideId INTEGER, language TEXT, color TEXT, typeId INTEGER, isDeleted INTEGER DEFAULT 0, modified INTEGER,
  created INTEGER);
CREATE TABLE PlaceListData (isDeleted INTEGER DEFAULT 0, placeListId TEXT, value TEXT, placeListDataTypeId INTEGER,
  modified INTEGER,
  UNIQUE (placeListId, placeListDataTypeId) ON CONFLICT REPLACE);
CREATE TABLE PlaceListItem (placeListItemId TEXT PRIMARY KEY, typeId INTEGER, isDeleted INTEGER DEFAULT 0,
  modified INTEGER);
CREATE TABLE PlaceListItemData (placeListItemDataId TEXT PRIMARY KEY, placeListItemId TEXT,
  placeListItemDataTypeId INTEGER, value TEXT, modified INTEGER, isDeleted INTEGER DEFAULT 0);
CREATE TABLE PlaceListToPlaceListItem (placeListToPlaceListItemId TEXT PRIMARY KEY, placeListId TEXT,
  placeListItemId TEXT, sequence INTEGER, modified INTEGER, isDeleted INTEGER DEFAULT 0);
CREATE TABLE ExchangeRates (currency_from TEXT, currency_to TEXT, exchange_rate REAL,
  UNIQUE (currency_from, currency_to) ON CONFLICT REPLACE);
CREATE TABLE Tour (fullTourId TEXT, language TEXT, providerId INTEGER, tourId TEXT, name TEXT, description TEXT,
  category TEXT, imageUrl TEXT, priceEurocents INTEGER, url TEXT, durationSeconds INTEGER, rating REAL,
  ratingCount INTEGER, availableLanguages TEXT, isHighlight INTEGER,
  UNIQUE (fullTourId, language) ON CONFLICT REPLACE);
CREATE TABLE LocationMapEntry (locationId INTEGER PRIMARY KEY ON CONFLICT REPLACE, name TEXT, version TEXT, fileSize INTEGER,
  lastGenerated INTEGER, lastUpdated INTEGER, minLongitude REAL, maxLongitude REAL, minLatitude REAL,
  maxLatitude REAL);
CREATE TABLE LocationMapGuideMapping (locationId INTEGER, guideId INTEGER,
  UNIQUE (locationId, guideId) ON CONFLICT REPLACE);
CREATE TABLE FollowedUsers (userId INTEGER);
-- legacy trip planner and purchase states, read by the first migrations
CREATE TABLE PoiList (poiListId INTEGER PRIMARY KEY, guideId INTEGER, language TEXT);
CREATE TABLE PoiListItem (id INTEGER PRIMARY KEY AUTOINCREMENT, poilistid INTEGER, locationId INTEGER,
  sequence INTEGER);
CREATE TABLE GuidePurchaseStates (guideId INTEGER, tripId INTEGER, language TEXT, state INTEGER,
  timestampGuide INTEGER, timestampPhotos INTEGER, timestampMap INTEGER, timestampNodeIndex INTEGER,
  UNIQUE (guideId, tripId, language) ON CONFLICT REPLACE);

-- ---------------------------------------------------------------- guide content
CREATE TABLE Location (locationId INTEGER, tripId INTEGER, guideId INTEGER, parentId INTEGER, categoryId INTEGER,
  votes INTEGER, added_to_trip_count INTEGER, hasImage INTEGER, latitude REAL, longitude REAL, elevation INTEGER,
  mediaSourceType TEXT, mediaSourceAuthor TEXT, ltpLevel INTEGER, categorySubId INTEGER,
  isPreviewRestrictable INTEGER, path TEXT, score INTEGER);
CREATE TABLE LocationLanguage (locationId INTEGER, guideId INTEGER, tripId INTEGER, language TEXT, name TEXT,
  teaser TEXT, description TEXT, categorySubName TEXT, authorId INTEGER, parentsName TEXT);
CREATE TABLE CategoryLocationMapping (guideId INTEGER, tripId INTEGER, listTypeId INTEGER, language TEXT,
  ancestorViewId INTEGER, parentViewId INTEGER, currentViewId INTEGER, childViewId INTEGER, count INTEGER,
  commonName TEXT, iconId INTEGER, seqOrder INTEGER);
CREATE TABLE LocationFacts (locationId INTEGER, language TEXT, type TEXT, guideId INTEGER, tripId INTEGER,
  typeId INTEGER, value TEXT, seqOrder INTEGER, authorId INTEGER);
CREATE TABLE LocationMedia (tripId INTEGER, guideId INTEGER, locationId INTEGER, mediaUrl TEXT,
  mediaTypeId INTEGER, mediaAuthor TEXT, mediaSource TEXT, seqOrder INTEGER, prefetchLevel INTEGER,
  mediaCategory INTEGER, mediaId INTEGER);
CREATE TABLE LocationReviews (locationId INTEGER, reviewText TEXT, creationTime TEXT, authorName TEXT,
  reviewId INTEGER, authorId INTEGER, guideId INTEGER, tripId INTEGER);
CREATE TABLE LocationChapters (locationId INTEGER, guideId INTEGER, tripId INTEGER, language TEXT,
  typeId INTEGER, chapterText TEXT, url TEXT, authorId INTEGER);
CREATE TABLE LocationPath (locationId INTEGER, guideId INTEGER, path TEXT);
CREATE TABLE FlatLocationHierarchy (locationId INTEGER, cityId INTEGER, regionId INTEGER, countryId INTEGER);
CREATE TABLE guidelocationmapping (locationId INTEGER, guideId INTEGER, tripId INTEGER);
CREATE TABLE LocationType (locationTypeId INTEGER, locationTypeGroupId INTEGER, language TEXT, name TEXT);
CREATE TABLE LocationTypeGroup (locationTypeGroupId INTEGER, language TEXT, name TEXT);
CREATE TABLE MapBoundaries (GuideId INTEGER, UpperLeftLatitude REAL, UpperLeftLongitude REAL,
  BottomRightLatitude REAL, BottomRightLongitude REAL, MaxZoomLevel REAL, MapFileSize REAL);
CREATE TABLE GuideMetaData (guideId INTEGER, tripId INTEGER, language TEXT, key TEXT, value TEXT,
  UNIQUE (guideId, tripId, language, key) ON CONFLICT REPLACE);
CREATE TABLE locationfactfilterable (locationTypeId INTEGER, factTypeId INTEGER, guideId INTEGER, language TEXT,
  factClass TEXT, seqOrder INTEGER,
  UNIQUE (locationTypeId, factTypeId, guideId, language) ON CONFLICT REPLACE);

-- ServerSideChapter: the chapter tree, a mapping row joined to its location and its texts
-- (DatabaseView.sql_server_side_chapter)
CREATE VIEW ViewServerSideChapter AS
SELECT ll.name as title, ll.categorySubName as categorySubName,
       ll.authorid as contentSourceId, clm.listTypeId as listItemTypeId,
       clm.ancestorViewId as ancestorViewId, clm.parentViewId as parentViewId,
       clm.currentViewId as currentViewId, clm.childViewId as childViewId,
       clm.guideId as guideId, clm.language as language,
       clm.count as possibleChildCount, clm.seqOrder as position,
       clm.iconId as iconId,
       clm.commonName as commonName,
       l.score as score,
       l.path as path,
       l.locationId as locationId, l.parentId as parentId,
       l.categoryId as categoryId, l.votes as votes,
       l.added_to_trip_count as added_to_trip_count,
       l.hasImage as hasImage,
       l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType,
       l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel,
       l.categorySubId as categorySubId, l.elevation as elevation,
       l.isPreviewRestrictable as isPreviewRestrictable,
       clm.tripId as tripId
FROM categoryLocationMapping clm
JOIN location l ON clm.childViewId = l.locationId AND clm.guideId = l.guideId AND clm.tripId = l.tripId
JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND clm.guideId = ll.guideId
     AND clm.tripId = ll.tripId AND ll.language = clm.language;

-- GuideLocation: a location with its name and sub-category name in one language (as the
-- GuideLocationDao queries select them)
CREATE VIEW ViewGuideLocation AS
SELECT l.*, ll.name as name, ll.categorySubName as categorySubName, ll.language as language
FROM Location l
JOIN LocationLanguage ll ON ll.locationId = l.locationId AND ll.guideId = l.guideId AND ll.tripId = l.tripId;

-- ---------------------------------------------------------------- facilities
CREATE TABLE Facility (id INTEGER PRIMARY KEY AUTOINCREMENT, guideId INTEGER, tripId INTEGER,
  facilityTypeId INTEGER, latitude REAL, longitude REAL, facilityName TEXT, facilityDescription TEXT);
CREATE TABLE FacilityType (id INTEGER PRIMARY KEY AUTOINCREMENT, seqOrder INTEGER, facilityTypeId INTEGER,
  language TEXT, facilityGroupId INTEGER, facilityTypeName TEXT, minZoomLevel INTEGER);
CREATE TABLE FacilityGroup (id INTEGER PRIMARY KEY AUTOINCREMENT, language TEXT, facilityGroupId INTEGER,
  facilityGroupName TEXT, seqOrder INTEGER);

-- ---------------------------------------------------------------- phrasebook
CREATE TABLE PhrasebookEntry (guideId INTEGER, language TEXT, phrase TEXT, targetPhraseLanguage TEXT,
  targetPhraseLanguageName TEXT, targetPhrase TEXT, fileName TEXT, type INTEGER, seqOrder INTEGER,
  commonName TEXT, phraseNormalized TEXT, targetPhraseNormalized TEXT);
CREATE TABLE PhrasebookUrl (type INTEGER, url TEXT);
