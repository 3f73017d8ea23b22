/*
 * Loads colour and icon identities from a semicolon-separated raw CSV resource on a background
 * task and answers lookups by chapter or icon ID. initialize hands the application context to
 * InitializeSscVisualIdentities, which reads and checks the rows, parses each one with
 * parseIdentity and files it through registerChapterIdentity into two maps or the two special
 * slots for IDs -200 and -100. getIdentity tries the "my guide" chapter first, then the icon map,
 * then the chapter map, and falls back to the default identity. Lookups made before the task has
 * assigned the maps skip them and return the default, which may still be null.
 */
package com.garsavex.sscdisplay;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.garsavex.R;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.coroutines.Asyncer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages all SSC visual identity definitions.
 * SSC visual identities are color combinations defined in a .csv resource.
 * Parsing happens in an async task.
 */
public class SscVisualIdentityManager {
    /**
     * Letters used only to name the failing component in log messages, indexed by the loop
     * position of the component.
     */
    private static final char [] ARGB = { 'A', 'R', 'G', 'B' };
    private static final String SSC_CSV_COLUMN_SEPARATOR = ";";
    private static final String SSC_CSV_COLOR_COMPONENT_SEPARATOR = " ";
    private static final String COLUMN_DESCRIPTION = "description";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_ICON_ID = "icon id";
    private static final String COLUMN_BACK = "back";
    private static final String COLUMN_FRONT = "front";
    private static final String COLUMN_ICON = "icon";

    private static final List <String> SSC_CSV_COLUMNS = Arrays.asList(
            COLUMN_DESCRIPTION, COLUMN_ID, COLUMN_ICON_ID, COLUMN_BACK, COLUMN_FRONT, COLUMN_ICON );
    /**
     * The first CSV row must equal the column names joined by ";" in list order, so the order of
     * SSC_CSV_COLUMNS fixes both the header and every column index.
     */
    private static final String SSC_CSV_HEADER = StringUtils.join( SSC_CSV_COLUMNS, SSC_CSV_COLUMN_SEPARATOR );
    /**
     * Rows with these chapter IDs fill dedicated fields instead of the chapter map.
     */
    private static final int DYNAMIC_CHAPTER_DEFAULT = -200;
    private static final int DYNAMIC_CHAPTER_MY_GUIDE = -100;


    private Map <Integer, SscVisualIdentity> mChapterToIdentityMap;
    private Map <Integer, SscVisualIdentity> mIconToIdentityMap;
    private SscVisualIdentity mDefaultIdentity;
    private SscVisualIdentity mMyGuideIdentity;

    /**
     * The single instance is created when LazyHolder is first initialised, on the first call here.
     */
    public static SscVisualIdentityManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    private SscVisualIdentityManager() {
    }

    /**
     * Returns at once; parsing runs on Asyncer. The application context is passed so the task does
     * not keep a shorter-lived context.
     */
    public void initialize( Context context ) {
        Asyncer.doAsync( new InitializeSscVisualIdentities( context.getApplicationContext() ) );
    }

    /**
     * A chapter or icon ID of -1 is the "missing" default from getInt and is not registered. One
     * identity can be filed under both its chapter and its icon, and a later row with the same ID
     * replaces an earlier one.
     */
    private void registerChapterIdentity( SscVisualIdentity identity ) {
        final Integer chapterId = identity.getChapterId();
        if ( chapterId != -1 ) {
            switch ( chapterId ) {
                // Special chapter IDs are not put into the map.
                case DYNAMIC_CHAPTER_DEFAULT:
                    mDefaultIdentity = identity;
                    break;
                case DYNAMIC_CHAPTER_MY_GUIDE:
                    mMyGuideIdentity = identity;
                    break;
                default:
                    mChapterToIdentityMap.put( chapterId, identity );
                    break;
            }
        }

        final Integer iconId = identity.getIconId();
        if ( iconId != -1 ) {
            mIconToIdentityMap.put( iconId, identity );
        }
    }

    private static SscVisualIdentity parseIdentity( String csvLine, Context context ) {
        // Limit -1 keeps trailing empty strings, so "a;1;;0 0 0;0 0 0;" still gives six columns
        // and passes the count check.
        final String[] colData = csvLine.split( SSC_CSV_COLUMN_SEPARATOR, -1 ); // allow empty trailing cols.
        if ( colData.length != SSC_CSV_COLUMNS.size() ) {
            TwLog.e( SscVisualIdentity.class, "Invalid column count. Expected " + SSC_CSV_COLUMNS.size() + ", got " + colData.length + ". Row: " + csvLine );
            return null;
        }

        final int chapterId = getInt( colData, COLUMN_ID, -1 );
        final int iconId = getInt( colData, COLUMN_ICON_ID, -1 );
        // Only exactly 0 in both columns is rejected; empty cells become -1 and pass, producing an
        // identity that registerChapterIdentity files nowhere.
        if ( chapterId == 0 && iconId == 0 ) {
            TwLog.w( SscVisualIdentityManager.class, "Skipping identity with undefined chapterId and iconId." );
            return null;
        }

        final String name = getString( colData, COLUMN_DESCRIPTION, null );
        if ( TextUtils.isEmpty( name ) ) {
            TwLog.w( SscVisualIdentityManager.class, "Skipping identity with undefined name." );
            return null;
        }

        // An empty colour cell yields the default -1, which as a packed ARGB int is opaque white;
        // null means malformed input.
        final Integer foregroundColor = getRgbColor( colData, COLUMN_FRONT, -1 );
        if ( foregroundColor == null ) {
            TwLog.w( SscVisualIdentityManager.class, "Skipping identity with invalid front color." );
            return null;
        }

        final Integer backgroundColor = getRgbColor( colData, COLUMN_BACK, -1 );
        if ( backgroundColor == null ) {
            TwLog.w( SscVisualIdentityManager.class, "Skipping identity with invalid back color." );
            return null;
        }

        // A missing or unknown icon name falls back to R.drawable.empty instead of rejecting the
        // row.
        final int iconDrawable = getIconResId( context, colData, COLUMN_ICON );
        return new SscVisualIdentity( chapterId, iconId, name, foregroundColor, backgroundColor, iconDrawable );
    }

    private static int indexOfColumn( String colName ) {
        return SSC_CSV_COLUMNS.indexOf( colName );
    }

    private static List <String> loadRows( Context context ) {
        final String rawCsv = StorageHelper.inputStreamToString(
                context.getResources().openRawResource( R.raw.ssc_color_schema ) ).replace( "\r", "" );
        final java.util.List <String> rows = new ArrayList <>( Arrays.asList( rawCsv.split( "\n" ) ) );
        if ( rows.isEmpty() ) {
            TwLog.e( SscVisualIdentityManager.class, "Empty .csv, aborting!" );
            return null;
        }

        if ( !SSC_CSV_HEADER.equals( rows.get( 0 ) ) ) {
            TwLog.e( SscVisualIdentityManager.class, "Invalid .csv format! Expected header: " + SSC_CSV_HEADER + ", instead got: " + rows.get( 0 ) );
            return null;
        }
        // The header is dropped so every remaining row is data.
        rows.remove( 0 );
        return rows;
    }

    private static int getInt( String[] colData, String colName, int def ) {
        final String rawInt = getString( colData, colName, null );
        if ( rawInt == null ) {
            return def;
        }

        try {
            // Accepts a leading sign, so "-200" and "-100" parse to the special chapter IDs.
            return Integer.valueOf( rawInt );
        } catch ( NumberFormatException ex ) {
            TwLog.w( SscVisualIdentityManager.class, "Invalid number format for column " + colName + " in row: " + Arrays.toString( colData ), ex );
            return def;
        }
    }

    private static String getString( String[] colData, String colName, String def ) {
        final String raw = colData[ indexOfColumn( colName ) ];
        // Trimming makes whitespace-only cells count as empty and return the default.
        final String trimmed = raw != null ? raw.trim() : null;

        if ( TextUtils.isEmpty( trimmed ) ) {
            TwLog.w( SscVisualIdentityManager.class, "Empty value for column " + colName + " in row: " + Arrays.toString( colData ) );
            return def;
        }
        return trimmed;
    }

    private static Integer getRgbColor( String[] colData, String colName, int def ) {
        // Components are separated by a single space, so "255 128 0" gives three parts, while a
        // double space creates an empty part that fails parsing below.
        final String[] colors = colData[ indexOfColumn( colName ) ].split( SSC_CSV_COLOR_COMPONENT_SEPARATOR );
        // An empty cell splits into one empty string and means "not set".
        if ( colors.length == 1 && colors[ 0 ].isEmpty() ) {
            return def;
        }

        final int numColors = colors.length;
        if ( numColors != 3 && numColors != 4 ) {
            TwLog.w( SscVisualIdentityManager.class,
                    "Invalid color format for column " + colName + ", expected 3 (RGB) or 4 (ARGB) components, got " + numColors + ". Row: " + Arrays.toString( colData ) );
            return null;
        }

        final int [] components = { 0xFF, 0x00, 0x00, 0x00 }; // Default = opaque black.
        for ( int i = 0; i < numColors; i++ ) {
            final int component;
            try {
                component = Integer.valueOf( colors[ i ] );
            } catch ( NumberFormatException ex ) {
                TwLog.w( SscVisualIdentityManager.class, "Invalid ARGB component " + ARGB[ i ] + " in row: " + Arrays.toString( colData ), ex );
                return null;
            }
            if ( component < 0 || component > 0xFF ) {
                TwLog.w( SscVisualIdentityManager.class,
                        "ARGB component " + ARGB[ i ] + " is out of range! Expected [0..255], got " + component + ". Row: " + Arrays.toString( colData ) );
                return null;
            }

            final int offset;
            // Example: "255 128 0" writes offsets 1, 2, 3 and keeps alpha 0xFF, giving 0xFFFF8000;
            // "128 255 0 0" sets alpha 128, giving 0x80FF0000.
            if ( numColors == 4 ) { // We have alpha value at [0], so the component index maps directly.
                offset = i;
            } else          // We have no alpha value, skip it.
            {
                offset = i + 1;
            }
            components[ offset ] = component;
        }
        return Color.argb( components[ 0 ], components[ 1 ], components[ 2 ], components[ 3 ] );
    }

    private static int getIconResId( Context context, String[] colData, String colName ) {
        final String resName = getString( colData, colName, null );
        if ( TextUtils.isEmpty( resName ) ) {
            return R.drawable.empty;
        }

        // Looks the drawable up by name at runtime; 0 means no resource with that name exists.
        final int id = context.getResources().getIdentifier( resName, "drawable", context.getPackageName() );
        if ( id == 0 ) {
            TwLog.w( SscVisualIdentityManager.class, "Could not find matching drawable resource for column " + colName + ".in row: " + Arrays.toString( colData ) );
            return R.drawable.empty;
        }

        return id;
    }


    /**
     * Example: with offline bundle 42, chapter ID 1500000042 returns the "my guide" identity, or
     * the default if none was defined. Otherwise an icon match takes precedence over a chapter
     * match.
     */
    public SscVisualIdentity getIdentity( int chapterId, int iconId, int currentOfflineBundleId ) {
        // The "my guide" chapter ID is derived from the offline bundle ID.
        if ( chapterId == 1500000000 + currentOfflineBundleId ) {
            return mMyGuideIdentity != null ? mMyGuideIdentity : mDefaultIdentity;
        }

        SscVisualIdentity identity = null;

        // The maps stay null until the background task has assigned them.
        if ( mIconToIdentityMap != null ) {
            identity = mIconToIdentityMap.get( iconId );
        }

        if ( identity == null && mChapterToIdentityMap != null ) {
            identity = mChapterToIdentityMap.get( chapterId );
        }

        return identity != null ? identity : mDefaultIdentity;
    }

    /**
     * Reference comparison, true for the identity loaded from ID -200 that getIdentity returns as
     * its fallback.
     */
    public boolean isDefaultIdentity( SscVisualIdentity identity ) {
        return mDefaultIdentity == identity;
    }


    /**
     * Non-static, so it writes straight into the singleton's maps and special-identity fields.
     */
    private class InitializeSscVisualIdentities implements Runnable {
        private Context context;

        InitializeSscVisualIdentities( Context context ) {
            this.context = context;
        }

        @Override
        public void run() {
            final long start = System.currentTimeMillis();
            if ( this.context == null ) {
                TwLog.e( getClass(), "Could not initialize SSC visual identities with null context!" );
                return;
            }

            final List <String> csvRows = loadRows( this.context );
            if ( csvRows == null ) {
                return;
            }

            final int total = csvRows.size();
            // Fresh maps sized to the row count replace any earlier ones, while the two special
            // fields are only overwritten when a matching row appears.
            mChapterToIdentityMap = new HashMap <>( total );
            mIconToIdentityMap = new HashMap <>( total );

            int processed = 0;
            for ( String csvLine : csvRows ) {
                final SscVisualIdentity identity = parseIdentity( csvLine, this.context );
                if ( identity == null ) {
                    continue;
                }
                // Counts only rows that parsed, for the loaded/total figure logged below.
                processed++;

                registerChapterIdentity( identity );
            }

            if ( mDefaultIdentity == null ) {
                // Raised from the background task after every row has been registered, when no row
                // carried chapter ID -200.
                throw new IllegalStateException( "You must define a default SSC visual identity with ID -200!" );
            }

            TwLog.i( getClass(), "Loaded " + processed + "/" + total + " SSC visual identity definitions in " + ( System.currentTimeMillis() - start ) + " milliseconds." );
        }
    }

    private static final class LazyHolder {
        private static final SscVisualIdentityManager INSTANCE = new SscVisualIdentityManager();
    }
}
