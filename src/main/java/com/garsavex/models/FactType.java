/*
 * Enumerates the fact categories with their stable numeric ids, which are the values stored in
 * Fact.typeId. Each constant may also carry a linkable flag and a hide flag, both false unless a
 * constructor sets them. getType turns a stored id back into a constant, falling back to UNKNOWN,
 * and isCousineType checks whether an id falls in the block of cuisine entries. Ids are neither
 * contiguous nor in declaration order, so lookup goes by id, never by ordinal.
 */
package com.garsavex.models;

public enum FactType {
    FLAG(1),
    BEST_TIME_TO_GO(2),
    UNKNOWN(3),
    CAPITAL(4),
    POPULATION(5),
    AREA(6),
    TIME_ZONE(7),
    LANGUAGES(8),
    RELIGIONS(9),
    GDP_PER_CAPITA_PPP(10),
    LITERACY(11),
    LIFE_EXPECTANCY(12),
    ELECTRICITY(13),
    ELECTRIC_PLUG_TYPE(14),
    CURRENCY_CODE(15),
    EXCHANGE_RATE(16),
    CALLING_CODE(17),
    DUMMY_LOCATED_IN(18),
    INTERNET_TLD(19),
    PRICE_LEVEL(20),
    OPENING_HOURS(21),
    EXTERNAL_LINK(22, true),
    ADDRESS(23, true),
    TELEPHONE(24, true),
    OTHER_NAMES(25),
    EMAIL(26, true),
    FAX(27),
    CLASSIFICATION(28),
    RATES(29),
    PUBLIC_TRANSPORT_AND_PARKING(30),
    GETTING_THERE(31),
    CUISINE(32),
    PAYMENT_OPTIONS(33),
    LOW_RATE(34),
    VARTA_RATING(35),
    VARTA_AWARD(36),
    DISABLED_FRIENDLY(37),
    FAMILY_FRIENDLY(38),
    KID_FRIENDLY(39),
    PET_FRIENDLY(40),
    NO_SMOKING(41),
    ECO_FRIENDLY(42),
    CREDIT_CARDS(43),
    AFRICAN_CUISINE(44),            // cuisine types range from 44 to 98
    ARABIAN_CUISINE(45),
    ASIAN_CUISINE(46),
    AUSTRALIAN_CUISINE(47),
    AUSTRIAN_CUISINE(48),
    BELGIAN_CUISINE(49),
    BISTRO_CUISINE(50),
    BRAZILIAN_CUISINE(51),
    BREWERY_ALE_HOUSE_PUB_CUISINE(52),
    BRITISH_CUISINE(53),
    CALIFORNIAN_CUISINE(54),
    CHINESE_CUISINE(55),
    CZECH_CUISINE(56),
    DANISH_CUISINE(57),
    DUTCH_CUISINE(58),
    EURO_ASIAN_CUISINE(59),
    FAST_FOOD_CUISINE(60),
    FINNISH_CUISINE(61),
    FRENCH_CUISINE(62),
    GERMAN_CUISINE(63),
    GREEK_CUISINE(64),
    HIGHWAY_RESTAURANT_CUISINE(65),
    HOME_STYLE_CUISINE(66),
    HUNGARIAN_CUISINE(67),
    INDIAN_CUISINE(68),
    INTERNATIONAL_CUISINE(69),
    ITALIAN_CUISINE(70),
    JAPANESE_SUSHI_CUISINE(71),
    JEWISH_CUISINE(72),
    KOREAN_CUISINE(73),
    LOCAL_CUISINE(74),
    MEDITERRANEAN_CUISINE(75),
    MEXICAN_CUISINE(76),
    NOUVELLE_CUISINE_CUISINE(77),
    OTHER_CUISINE(78),
    PERSIAN_CUISINE(79),
    PORTUGUESE_CUISINE(80),
    RUSSIAN_CUISINE(81),
    SCANDINAVIAN_CUISINE(82),
    SEAFOOD_CUISINE(83),
    SNACKS_FINGERFOOD_CUISINE(84),
    SOUTH_AMERICAN_CUISINE(85),
    SPANISH_TAPAS_CUISINE(86),
    STEAKHOUSE_CUISINE(87),
    SWEDISH_CUISINE(88),
    SWISS_CUISINE(89),
    THAI_CUISINE(90),
    TURKISH_CUISINE(91),
    VEGETARIAN_CUISINE(92),
    VIETNAMESE_CUISINE(93),
    WHOLE_FOOD_CUISINE(94),
    WINE_TAVERN_CUISINE(95),
    AMERICAN_CUISINE(96),
    /**
     * Id 97 stays reserved inside the cuisine block, so isCousineType still returns true for it.
     */
    UNUSED_DUMMY_97(97),
    PAKISTANI_CUISINE(98),
    NUMBER_OF_REVIEWS(99),
    CLEANLINESS_RATING(100),
    SERVICE_RATING(101),
    FACILITIES_RATING(102),
    LOCATION_RATING(103),
    PRICING_RATING(104),
    ROOMS_RATING(105),
    AGE_GROUP(106),
    TOUR_DURATION_SORT(107),
    MAXIMUM_TOUR_GROUP_SIZE(108),
    TYPE_NAME(109),
    TOUR_OPERATOR_NAME(110),
    HIGHLIGHT(111),
    INSIDER_TIP(112),
    EXT_IMAGE_URL(113),
    INTERESTED(114),
    TOPIC(115),
    NEIGHBORHOOD(116),
    MUSIC_STYLES(117),
    PARK_ACTIVITIES(118),
    EXTRAS(119),
    GENRE(120),
    CATEGORY(121),
    ROUTE(122),
    STYLE(123),
    SPECIAL_EXTRA(124),
    ATMOSPHERE(125),
    CLIENTELE(126),
    LOCATION_URL(127, false, true),
    MAP_TRACK(130),
    MAP_WAY_POINT(131),
    POI_IMAGE_OVERLAY(132),
    TOUR_DURATION_FILTERING(138),
    TOUR_PRICE_FILTER(139),
    TOUR_PRICE_SORT_EUROCENTS(140),
    LOCATION_IMAGE_OVERLAY_ICON(141),
    ACCOMMODATION_FROM_PRICE_EUROCENTS(142),
    EXPIRATION_DATE(143),
    DISCOUNT_PERCENT(144),
    EXTERNAL_RATING(145),
    MASTERCARD_ACCEPTED(151),
    NATIVE_NAME(152),
    VIRTUAL_CHAPTER_LOCATION_TYPE_IDS(155),
    BOOKING_URL(156),
    READ_MORE_URL(162),
    /**
     * Declared after id 162 despite its lower id; getType searches by id, so position has no
     * effect.
     */
    KEYWORDS(134),
    FORCE_POI_LIST_ORDER(164),
    TOUR_ID(165),
    TOUR_LANGUAGES(166),
    TOUR_PROVIDER_ID(167);

    /**
     * Enum constants are initialized before these static fields, so reading AFRICAN_CUISINE.id
     * here is valid; the cuisine bounds follow whatever ids those two constants are given.
     */
    private static final int CUISINE_ID_START = AFRICAN_CUISINE.id;
    private static final int CUISINE_ID_END = PAKISTANI_CUISINE.id;

    private boolean linkable = false;
    private boolean hide = false;

    public final int id;

    FactType(int id) {
        this.id = id;
    }

    /**
     * Used by the four entries with true here: EXTERNAL_LINK, ADDRESS, TELEPHONE and EMAIL.
     */
    FactType(int id, boolean isLinkable) {
        this.id = id;
        this.linkable = isLinkable;
    }

    /**
     * Only LOCATION_URL uses this form, passing hide as true.
     */
    FactType(int id, boolean isLinkable, boolean hide) {
        this.id = id;
        this.hide = hide;
    }

    public boolean isLinkable() {
        return linkable;
    }

    public boolean hide() {
        return hide;
    }

    /**
     * Linear scan over all constants on each call. For example 134 returns KEYWORDS, while 128,
     * which no constant uses, returns UNKNOWN; since UNKNOWN has id 3, getType(3) returns UNKNOWN
     * as well.
     */
    public static FactType getType(int id) {
        for (FactType type : FactType.values()) {
            if (type.id == id) {
                return type;
            }
        }
        return UNKNOWN;
    }

    /**
     * Inclusive bounds 44 to 98: ids 44 and 98 return true, while 43 (CREDIT_CARDS) and 99
     * (NUMBER_OF_REVIEWS) return false.
     */
    public static boolean isCousineType(int id) {
        return id >= CUISINE_ID_START && id <= CUISINE_ID_END;
    }

}
