/*
 * Orders locations so that destinations come before non-destinations, then within each group by
 * votes from most to fewest; e.g. of two destinations with 5 and 9 votes, the one with 9 comes
 * first.
 */
package com.garsavex.helpers;

import com.garsavex.models.Location;

import java.util.Comparator;

public class DestinationVotesComparator implements Comparator<Location>
{

    @Override
    public int compare(Location lhs, Location rhs)
    {
        boolean isLeftHandSideDestination = lhs.isDestination();
        boolean areBothDestinationOrOtherwise = isLeftHandSideDestination == rhs.isDestination();
        if (!areBothDestinationOrOtherwise)
        {
            return isLeftHandSideDestination ? -1 : 1;
        }

        // Descending
        int rhsVotes = rhs.getVotes();
        int lhsVotes = lhs.getVotes();
        if (lhsVotes < rhsVotes)
        {
            return 1;
        }
        else if (lhsVotes > rhsVotes)
        {
            return -1;
        }
        else
        {
            return 0;
        }
    }
}
