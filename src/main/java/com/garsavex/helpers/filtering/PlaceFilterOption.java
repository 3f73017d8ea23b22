package com.garsavex.helpers.filtering;

import java.io.Serializable;

/**
 * A wrapper for place filter options.
 */
public interface PlaceFilterOption extends Serializable
{
}
