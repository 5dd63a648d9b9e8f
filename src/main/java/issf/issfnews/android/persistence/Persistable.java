package issf.issfnews.android.persistence;

/**
 * A marker interface for classes that require database support.
 */
public interface Persistable {
}
