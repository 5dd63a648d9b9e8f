package issf.issfnews.android.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One change of a named property of a model object, with its old and new values. Lists of these
 * are what the model objects' changed signals dispatch.
 */
public class PropertyChange<T>
{
    private final T _changedObject;
    private final String _propertyName;
    private final Object _oldValue;
    private final Object _newValue;

    public PropertyChange(T changedObject, String propertyName, Object oldValue, Object newValue)
    {
        _changedObject = changedObject;
        _propertyName = propertyName;
        _oldValue = oldValue;
        _newValue = newValue;
    }

    /**
     * A mutable list holding one change, so that callers can add the changes that follow from it.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<PropertyChange<T>> createList(Object changedObject, String propertyName, Object oldValue, Object newValue)
    {
        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        changes.add(new PropertyChange<T>((T) changedObject, propertyName, oldValue, newValue));
        return changes;
    }

    public T getChangedObject()
    {
        return _changedObject;
    }

    public String getPropertyName()
    {
        return _propertyName;
    }

    public Object getNewValue()
    {
        return _newValue;
    }

    @Override
    public String toString()
    {
        return _propertyName + ": " + _oldValue + " -> " + _newValue;
    }
}
