/*
 * Sorts dates with ComparatorFactory's date comparator, using an extractor that returns each date
 * itself. It checks that a null date ends up last whether the comparator orders ascending or
 * descending.
 */
package com.garsavex.helpers;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Robolectric only for android.util.Log, which the comparator writes to on nulls.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ComparatorFactoryTest {

    @Test
    public void dateComparatorPutsMissingDatesLastInBothDirections() {
        // 1000 and 2000 ms after the epoch, so early precedes late.
        Date early = new Date(1_000L), late = new Date(2_000L);
        // The null starts first, so the sort must move it to the end.
        List<Date> dates = new ArrayList<>(Arrays.asList(null, early, late));
        ObjectPropertyExtractor<Date, Date> self = new ObjectPropertyExtractor<Date, Date>() {
            @Override
            public Date extract(Date date) {
                return date;
            }
        };

        // With false the order is late, early, null, and with true it is early, late, null. The
        // flag picks the direction while the null stays last either way.
        Collections.sort(dates, ComparatorFactory.newDateComparator(self, false));
        assertEquals(Arrays.asList(late, early, null), dates);
        Collections.sort(dates, ComparatorFactory.newDateComparator(self, true));
        assertEquals(Arrays.asList(early, late, null), dates);
    }
}
