/*
 * Collects the property names from each change batch that a signal dispatches, so a test can read
 * and reset them between steps. Both methods lock the recorder, because dispatches from a
 * background parse can overlap reads from the test thread.
 */
package issf.issfnews.android.model;

import issf.issfnews.android.signal.Signal;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the names of the properties a model object reports changed, in order.
 */
class ChangeRecorder<T> implements Signal.Handler<List<PropertyChange<T>>>
{
    final List<String> names = new ArrayList<String>();

    @Override
    public synchronized void onDispatch(List<PropertyChange<T>> changes)
    {
        for (PropertyChange<T> change : changes)
        {
            names.add(change.getPropertyName());
        }
    }

    synchronized List<String> takeNames()
    {
        // Copies the names and then clears them, so each call returns only what was recorded since
        // the previous call, or an empty list.
        List<String> taken = new ArrayList<String>(names);
        names.clear();
        return taken;
    }
}
