/*
 * Labels for accommodation events whose toString returns a readable name, either given explicitly
 * or derived from the constant's own name for CHAPTER and RATING.
 */
package com.garsavex.analytics;

import com.garsavex.helpers.StringUtils;

public enum AccommodationEventLabel
{
    CHAPTER,
    POI( "POI" ),
    POI_DETAIL_INLINE( "POIDetailInline" ),
    RATING,
    POI_FORM( "POIForm" ),
    HOME_BASE( "HomeBase" );


    private String readableName;

    AccommodationEventLabel()
    {
        this( "" );

        // The empty name from delegation is replaced here; for example, CHAPTER becomes "chapter"
        // before StringUtils.capitalize is applied.
        readableName = StringUtils.capitalize( name().toLowerCase() );
    }

    AccommodationEventLabel( final String readableName )
    {
        this.readableName = readableName;
    }

    @Override
    public String toString()
    {
        return readableName;
    }
}
