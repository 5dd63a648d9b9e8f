/*
 * An OrmLite reference cache that runs Dagger injection, and then postConstruct, on objects that
 * opt in as they first enter the cache.
 */
package issf.issfnews.android.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ModelObjectCache extends ReferenceObjectCache {

	@Inject ObjectGraph applicationGraph;

	@Inject public ModelObjectCache() {
		super(true);
	}

	@Override
	public <T, ID> void put(Class<T> clazz, ID id, T data) {
		// Only newly cached objects get injected and post-constructed
		if (get(clazz, id) != data) {
			// Re-putting the same instance under its id does nothing, so an object is never
			// injected twice; a different instance replaces the cached one and is injected.
			super.put(clazz, id, data);
			if (data instanceof PostConstruct && ((PostConstruct)data).shouldPostConstruct()) {
				applicationGraph.inject(data);
				((PostConstruct)data).postConstruct();
			}
		}
	}

	/**
	 * Stores the object with no identity check, no injection and no postConstruct.
	 */
	public <T, ID> void silentPut(Class<T> clazz, ID id, T data) {
		super.put(clazz, id, data);
	}
}
