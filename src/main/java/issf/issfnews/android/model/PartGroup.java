package issf.issfnews.android.model;

import issf.issfnews.android.signal.collection.SignalingMap;

/**
 * Content that holds folio parts (articles and other parts), keyed by part id.
 */
public interface PartGroup<T> {

    public SignalingMap<String, FolioPart<?>> getPartsMap();
}
