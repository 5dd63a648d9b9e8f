package issf.issfnews.android.utils;

import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

public final class CollectionUtils
{
    private CollectionUtils()
    {
    }

    /**
     * A new, mutable set of the values of the array.
     */
    public static <T> Set<T> sparseArrayToSet(SparseArray<T> array)
    {
        Set<T> set = new HashSet<T>();
        for (int i = 0; i < array.size(); i++)
        {
            set.add(array.valueAt(i));
        }
        return set;
    }
}
