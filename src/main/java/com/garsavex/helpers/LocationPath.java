/*
 * Parses slash-separated location id strings into an immutable, serializable value holding the raw
 * string and the parsed ids. Destination elements are ids for which Location.isPoi is true, and
 * most queries here are relative to them. Instances come only from ofSingle, ofMultiple
 * (semicolon-separated paths) or the shared EMPTY, and any unparsable element turns the whole path
 * into EMPTY. The segment helpers find the last destination through getLastDestinationElement and
 * slice the id list around it, returning slash-wrapped strings or "" when nothing applies.
 * Equality compares both the raw string and the ids.
 */
package com.garsavex.helpers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.models.Location;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationPath implements Serializable
{
    /**
     * Shared empty path; ofSingle also returns it for any bad element, so isEmpty cannot tell bad
     * input from empty input.
     */
    public final static LocationPath EMPTY = new LocationPath("", Collections.<Integer>emptyList());

    @NonNull
    public final String pathString;

    @NonNull
    public final List<Integer> locationIds;

    private LocationPath(@NonNull String pathString, @NonNull List<Integer> locationIds)
    {
        this.pathString = pathString;
        // Wrapping makes the public list read-only; ofSingle passes in a list it created itself
        // and keeps no other reference to it.
        this.locationIds = Collections.unmodifiableList(locationIds);
    }

    /**
     * @return the list of location ids that represent destination elements
     */
    @NonNull
    public List<Integer> getDestinationElements()
    {
        // The result keeps path order and is empty when no element passes isPoi.
        return CollectionUtils.filter(
            locationIds, new Predicate<Integer>()
            {
                @Override
                public boolean apply(Integer locationId)
                {
                    return Location.isPoi(locationId);
                }
            }
        );
    }


    @Nullable
    public Integer getFirstDestinationElement()
    {
        // Returns null when no element passes isPoi.
        return CollectionUtils.find(
            locationIds, new Predicate<Integer>()
            {
                @Override
                public boolean apply(Integer locationId)
                {
                    return Location.isPoi(locationId);
                }
            }
        );
    }

    @Nullable
    public Integer getLastDestinationElement()
    {
        // Same isPoi test through CollectionUtils.findLast; the segment methods below all rely on
        // the element it returns.
        return CollectionUtils.findLast(
            locationIds, new Predicate<Integer>()
            {
                @Override
                public boolean apply(Integer locationId)
                {
                    return Location.isPoi(locationId);
                }
            }
        );
    }

    public String getLastDestinationSegment()
    {
        Integer locationId = getLastDestinationElement();
        // Example: a last destination of 5 gives "/5/"; a path without destinations gives "".
        return locationId != null ? "/" + locationId + "/" : "";
    }

    /**
     * Assuming the path has destinations in it, returns the path segment leading up to the last destination (exclusive, surrounded by slashes).
     * So that "2/1/5/8/0" would return "/2/1/" if the last destination is "5"
     */
    public String getSegmentUpToLastDestination()
    {
        Integer lastDestinationElement = getLastDestinationElement();
        if (lastDestinationElement == null)
        {
            return "";
        }

        // indexOf finds the first occurrence of the id, so if that destination id also appears
        // earlier in the path, slicing starts from the earlier position.
        int lastDestinationIndex = locationIds.indexOf(lastDestinationElement);

        if (lastDestinationIndex == -1)
        {
            return "";
        }

        // This sublist contains all path elements up to but not including the last destination
        List<Integer> sublistUpToLastDestination = locationIds.subList(0, lastDestinationIndex);

        // Example: for "2/1/5/8/0" with 5 as last destination, the index is 2, the sublist is [2,
        // 1] and the result is "/2/1/"; a destination at index 0 gives an empty sublist and "".
        return sublistUpToLastDestination.isEmpty() ? "" : "/" + StringUtils.join(sublistUpToLastDestination, '/') + "/";
    }

    public Integer getLast()
    {
        List<Integer> locationIds = this.locationIds;

        // Returns null for an empty path such as EMPTY.
        return locationIds.isEmpty() ? null : locationIds.get(locationIds.size() - 1);
    }

    /**
     * Assuming the path has destinations in it, returns the path segment after the last destination (exclusive, surrounded by slashes).
     * So that "2/1/5/8" would return "/8/" if the last destination is "5"
     */
    public String getSegmentAfterLastDestination()
    {
        Integer lastDestinationElement = getLastDestinationElement();

        if (lastDestinationElement == null)
        {
            return "";
        }

        int lastDestinationIndex = locationIds.indexOf(lastDestinationElement);
        // Used as the exclusive end of subList.
        int lastElementIndex = locationIds.size(); // end of range is exclusive (+1)

        // When the last destination is the final element, index + 1 equals size, so "" is
        // returned; e.g. "2/1/5" with 5 as destination.
        if (lastDestinationIndex == -1 || lastDestinationIndex + 1 >= lastElementIndex)
        {
            return "";
        }

        // This sublist contains all path elements after but not including the last destination
        List<Integer> sublistAfterLastDestination = locationIds.subList(lastDestinationIndex + 1, lastElementIndex);

        // Example: for "2/1/5/8" the destination index is 2, subList(3, 4) is [8] and the result
        // is "/8/".
        return sublistAfterLastDestination.isEmpty() ? "" : "/" + StringUtils.join(sublistAfterLastDestination, '/') + "/";
    }

    public boolean isEmpty()
    {
        return locationIds.isEmpty();
    }

    public static LocationPath ofSingle(String pathString)
    {
        // String.split drops trailing empty strings, so "1/2/" yields ["1", "2"], while a leading
        // slash yields a leading "" element.
        String[] pathElementStrings = pathString.split("/");

        List<Integer> locationIds = new ArrayList<>(pathElementStrings.length);

        for (int i = 0, elementsLength = pathElementStrings.length; i < elementsLength; i++)
        {
            String element = pathElementStrings[i];

            // Only a first or last empty element is skipped; "" splits to [""] and yields no ids,
            // but an empty middle element as in "1//2" reaches Integer.valueOf and fails.
            if (element.isEmpty() && (i == 0 || i == elementsLength - 1))
            {
                // skip leading or trailing empty elements
                continue;
            }

            try
            {
                locationIds.add(Integer.valueOf(element));
            }
            catch (NumberFormatException e)
            {
                TwLog.w(LocationPath.class, "Invalid path element: " + element);
                // A single non-numeric element discards the whole path rather than just that
                // element.
                return LocationPath.EMPTY;
            }
        }

        // The raw string is stored unchanged, so "/1/2/" and "1/2" give equal ids but unequal
        // paths.
        return new LocationPath(pathString, locationIds);
    }

    public static List<LocationPath> ofMultiple(String pathStringMultiple)
    {
        // Null or "" yields an empty list; otherwise each part becomes one entry, and invalid
        // parts stay in the list as EMPTY instead of being dropped.
        if (pathStringMultiple == null || pathStringMultiple.isEmpty())
        {
            return Collections.emptyList();
        }

        // Trailing empty parts are dropped by split, so "1/2;" yields one path.
        String[] singlePaths = pathStringMultiple.split(";");

        List<LocationPath> locationPaths = new ArrayList<>(singlePaths.length);

        for (String singlePath : singlePaths)
        {
            locationPaths.add(ofSingle(singlePath));
        }

        return locationPaths;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        LocationPath path = (LocationPath) o;

        // The raw string is compared first, so paths with the same ids but different slashes are
        // not equal.
        if (!pathString.equals(path.pathString))
        {
            return false;
        }
        return locationIds.equals(path.locationIds);
    }

    @Override
    public int hashCode()
    {
        // Combines the same two fields as equals, so equal paths hash alike.
        int result = pathString.hashCode();
        result = 31 * result + locationIds.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        return "LocationPath{" +
                "pathString='" + pathString + '\'' +
                ", locationIds=" + locationIds +
                '}';
    }
}
