package issf.issfnews.android.persistence;

/**
 * Sometimes we need to execute something after Dagger Injection.  To do so, we
 * will implement PostConstruct and call an explicit postConstruct method.
 */
public interface PostConstruct {
	/**
	 * Returning false skips both graph injection and postConstruct in ModelObjectCache.put.
	 */
	public boolean shouldPostConstruct();
	/**
	 * This runs after graph injection, so injected fields are already set.
	 */
	public void postConstruct();
}
