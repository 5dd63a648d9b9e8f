/*
 * Describes an ad slot: provider, slot name, keywords, blocking keywords and key-value pairs, all
 * kept in the order they were added.
 */
package issf.issfnews.android.foliomodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AdOverlay extends Overlay {
	
	public String provider = "";
	public String slotName = "";
	public Set<String> keywords = new LinkedHashSet<String>();
	public Set<String> blockingKeywords = new LinkedHashSet<String>();
	public Map<String,String> keyValues = new LinkedHashMap<String,String>();
	
	public AdOverlay(String id) {
		super(id);
	}
}
