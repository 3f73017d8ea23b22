/*
 * Holds app color configuration read from Android resources and provides static HSV/RGB color
 * arithmetic. A single instance is created lazily by getInstance; initialize(Context) must run
 * before its getters, since until then every flag is false, every color is 0 and the override set
 * is null. Static helpers convert colors to HSV, change hue, saturation or value, and rebuild an
 * opaque color, or work per channel on ARGB ints. ColorSet bundles a primary color with the dark
 * and accent variants derived by getDark and getAccent.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.garsavex.R;
import com.garsavex.models.ServerSideChapter;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public final class ColorManager {

    public static final float ALPHA_GUIDE_COVER_SCRIM = 0.5f;
    public static final float ALPHA_NAVIGATION = 0.65f;

    public static final float VALUE_MULTIPLIER_SYSTEM_UI = 0.65f;

    public static final float ALPHA_SEMI_TRANSPARENT = .5f;
    public static final float ALPHA_NEAR_OPAQUE = .8f;
    public static final float ALPHA_NEAR_TRANSPARENT = .2f;
    public static final float ALPHA_GRID_ITEM_IMAGE_BACKGROUND = .75f;

    /**
     * Black at alpha 0.5, which getWithAlpha rounds to 128, giving a half-transparent black scrim.
     */
    public static final int GUIDE_COVER_SCRIM_COLOR = getWithAlpha(Color.BLACK,
            ALPHA_GUIDE_COVER_SCRIM);

    private static final float HUE_GOLDEN_RATIO_DISTANCE = 137.5f;

    private static final float SATURATION_ANCHOR = .85f;
    private static final float VALUE_ANCHOR = .60f;

    /**
     * One shared Random backs every random helper here.
     */
    private static final Random COLOR_GENERATOR = new Random();

    private int mSscForegroundDefaultColor;
    private int mSscTextDefaultColor;

    private int mSscTourForegroundDefaultColor;
    private int mSscTourTextDefaultColor;

    private boolean mDynamicColorsEnabled;
    private boolean mUseSscParentChapterColor;

    private boolean mForceSingleColorTourCards;

    /**
     * View ids whose chapters, or whose children through the parent id, have dynamic colors
     * switched off; filled from an int array resource in initialize.
     */
    private Set<Integer> mChildChapterDynamicColorOverride;

    private ColorManager() {
    }

    /**
     * The nested holder class is initialized only when getInstance first touches INSTANCE, so
     * construction is lazy and JVM class initialization makes it happen once.
     */
    private static final class LazyHolder {
        private static final ColorManager INSTANCE = new ColorManager();
    }

    public static ColorManager getInstance() {
        return ColorManager.LazyHolder.INSTANCE;
    }

    /**
     * Overwrites all instance state from resources; calling it again replaces the earlier values.
     */
    public void initialize(Context context) {
        mDynamicColorsEnabled = context.getResources().getBoolean(R.bool.enable_dynamic_colors);
        mUseSscParentChapterColor = context.getResources().getBoolean(
                R.bool.ssc_use_parent_chapter_color_for_children);
        mForceSingleColorTourCards = context.getResources().getBoolean(
                R.bool.ssc_force_single_color_tour_cards);
        mSscForegroundDefaultColor = ContextCompat.getColor(context, R.color.ssc_card_foreground_default);
        mSscTextDefaultColor = ContextCompat.getColor(context, R.color.ssc_card_text_default);
        mSscTourForegroundDefaultColor = ContextCompat.getColor(context, R.color
                .ssc_card_tour_foreground);
        mSscTourTextDefaultColor = ContextCompat.getColor(context, R.color.ssc_card_tour_text);
        mChildChapterDynamicColorOverride = new HashSet<>(
                CollectionUtils.intArrayToList(
                        context.getResources().getIntArray(
                                R.array.child_chapter_dynamic_color_override
                        )
                )
        );
    }

    public boolean areDynamicColorsEnabled() {
        return mDynamicColorsEnabled;
    }

    /**
     * The override set is consulted only when dynamic colors are on, because && short-circuits; a
     * null chapter then counts as enabled. Otherwise both the chapter's own view id and its
     * parent's must be absent from the override set.
     */
    public boolean areDynamicColorsEnabled(ServerSideChapter sscChapter) {
        return areDynamicColorsEnabled() && (sscChapter == null ||
                !mChildChapterDynamicColorOverride.contains(sscChapter.getCurrentViewId()) &&
                !mChildChapterDynamicColorOverride.contains(sscChapter.getParentViewId()));
    }

    public boolean useSscParentChapterColor() {
        return mUseSscParentChapterColor;
    }

    public boolean forceSingleColorTourCards() {
        return mForceSingleColorTourCards;
    }

    public int getSscForegroundDefaultColor() {
        return mSscForegroundDefaultColor;
    }

    public int getSscTextDefaultColor() {
        return mSscTextDefaultColor;
    }

    public int getSscTourForegroundDefaultColor() {
        return mSscTourForegroundDefaultColor;
    }

    public int getSscTourTextDefaultColor() {
        return mSscTourTextDefaultColor;
    }

    /**
     * Scales the HSV value by 1 + k·f·0.25, where k is -1, 0 or 1 and f is in [0,1), so the factor
     * lies between 0.75 and 1.25, and is exactly 1 whenever k is 0.
     */
    public static int variateHsvColorValue(int color) {
        // create HSV color
        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Calculate varied value
        float newValue = hsv[2] * (1 + (COLOR_GENERATOR.nextInt(3) - 1) *
                COLOR_GENERATOR.nextFloat() * 0.25f);
        // Apply changes
        hsv[2] = newValue;
        // get varied color
        return Color.HSVToColor(hsv);
    }

    /**
     * Keeps only the hue and forces saturation 0.85 and value 0.60, so colors of any brightness
     * come out with the same saturation and brightness; HSVToColor returns a fully opaque color.
     */
    public static int getNormalizedReadableColor(int color) {
        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] = SATURATION_ANCHOR;
        hsv[2] = VALUE_ANCHOR;
        return Color.HSVToColor(hsv);
    }

    /**
     * Produces a value from 0 to 0xFFFFFF, so the alpha byte is always zero and the raw result is
     * fully transparent.
     */
    public static int randomColor() {
        return (int) (COLOR_GENERATOR.nextDouble() * 16777216);
    }

    /**
     * Normalizing passes through HSVToColor, which makes the random color opaque.
     */
    public static int randomNormalizedReadableColor() {
        return getNormalizedReadableColor(randomColor());
    }

    /**
     * Alpha is scaled to 0–255 and rounded, e.g. 0.5 gives 128; the color's own alpha is
     * discarded.
     */
    public static int getWithAlpha(int color, float alpha) {
        return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color
                .blue(color));
    }

    public static int getWithValue(int color, float value) {
        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= value;
        return Color.HSVToColor(hsv);
    }

    /**
     * Rotates hue by 137.5 degrees via an absolute difference from 360, e.g. hue 0 becomes 222.5
     * and hue 300 becomes 77.5, then fixes saturation at 1 and value at 0.7.
     */
    public static int getAccent(int color) {
        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[0] = Math.abs((hsv[0] + HUE_GOLDEN_RATIO_DISTANCE) - 360);
        hsv[1] = 1;
        hsv[2] = 0.7f;
        return Color.HSVToColor(hsv);
    }

    public static int getDark(int color) {
        return getWithValue(color, VALUE_MULTIPLIER_SYSTEM_UI);
    }

    /**
     * Averages each RGB channel with integer division, e.g. red 255 and 0 give 127, and always
     * sets full alpha.
     */
    public static int mix(int a, int b) {
        return Color.argb(0xff, (Color.red(a) + Color.red(b)) / 2, (Color.green(a) + Color.green
                (b)) / 2, (Color.blue(a) + Color.blue(b)) / 2);
    }

    public static ColorSet getColorSet(int color) {
        return new ColorSet(color);
    }

    public static class ColorSet {

        private int mPrimary;
        private int mPrimaryDark;
        private int mAccent;

        /**
         * Dark and accent colors are computed once here from the primary and then only read.
         */
        public ColorSet(int primary) {
            mPrimary = primary;
            mPrimaryDark = getDark(mPrimary);
            mAccent = ColorManager.getAccent(mPrimary);
        }

        public int getPrimary() {
            return mPrimary;
        }

        public int getPrimaryDark() {
            return mPrimaryDark;
        }

        public int getAccent() {
            return mAccent;
        }
    }

    public static int[] colorToArgb(int color){
        int[] array = new int[4];
        array[0] = Color.alpha(color);
        array[1] = Color.red(color);
        array[2] = Color.green(color);
        array[3] = Color.blue(color);
        return array;
    }

    /**
     * Computes relative luminance from the sRGB channels: each channel is linearized, then
     * weighted 0.2126, 0.7152 and 0.0722. White gives 1.0, above 0.179, so dark text; black gives
     * 0, so light text.
     */
    public static boolean shouldUseDarkText(int color) {
        final double GAMMA = 2.4;
        final double THRESHOLD = 0.179;

        int[] array = colorToArgb(color);

        double[] rgb = new double[3];

        // Index 0 holds alpha, which is skipped, so rgb[i - 1] receives red, green and blue in
        // that order.
        for (int i = 0; i < array.length; i++) {
            if (i == 0) {
                continue;
            }
            double v = (double) array[i] / 255;
            double t;
            if (v <= 0.03928) {
                t = v / 12.92;
            } else {
                t = Math.pow((v + 0.055) / 1.055, GAMMA);
            }
            rgb[i - 1] = t;
        }

        return 0.2126 * rgb[0] + 0.7152 * rgb[1] + 0.0722 * rgb[2] > THRESHOLD;
    }

    /**
     * XOR with a mask whose top byte is zero changes only RGB bits, so the color's alpha is kept.
     */
    public static int getComplement(int color) {
        return color ^ 0xababab;
    }
}
