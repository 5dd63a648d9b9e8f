/*
 * Tests DpsIterator's outward traversal with the higher index first. From a start index it visits
 * the start, then alternates one step above and one below, and once one end is passed it continues
 * on the other side only. walk drives the iterator and checks that getIndexOfNextItem names the
 * item next returns.
 */
package issf.issfnews.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DpsIteratorTest
{
    private static List<Integer> walk(List<String> items, int start)
    {
        DpsIterator<String> iterator = new DpsIterator<String>(items, start, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);
        List<Integer> indices = new ArrayList<Integer>();
        while (iterator.hasNext())
        {
            // The index is read before next(), which moves the iterator on.
            int index = iterator.getIndexOfNextItem();
            assertEquals(items.get(index), iterator.next());
            indices.add(index);
        }
        return indices;
    }

    @Test
    public void goesOutwardFromTheStartHigherIndexFirstUntilBothEnds()
    {
        List<String> items = Arrays.asList("a", "b", "c", "d", "e", "f");
        // From 2 the walk goes 2, 3 above, 1 below, 4, 0, 5; from 5 nothing lies above, so it runs
        // straight down, and from 0 straight up.
        assertEquals(Arrays.asList(2, 3, 1, 4, 0, 5), walk(items, 2));
        assertEquals(Arrays.asList(5, 4, 3, 2, 1, 0), walk(items, 5));
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), walk(items, 0));
    }

    @Test
    public void anEmptyListHasNothing()
    {
        assertFalse(new DpsIterator<String>(Collections.<String>emptyList(), 0, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false).hasNext());
    }
}
