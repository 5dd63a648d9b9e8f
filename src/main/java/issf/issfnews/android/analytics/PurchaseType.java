package issf.issfnews.android.analytics;

import issf.issfnews.android.model.Folio;

/**
 * How the user came to own a folio, as sent with analytics events. Each type has a label (its
 * toString, used in the event strings) and the viewer's notation, which is the entitlement type
 * string the folio stores (for example "receipt" for a single purchase).
 */
public enum PurchaseType {
	FREE("free", "free"),
	SINGLE("single", "receipt"),
	SUBSCRIPTION("subscription", "subscription"),
	/**
	 * Entitled by the publisher's own (third-party) entitlement server.
	 */
	INTEGRATOR("integrator", "integrator"),
	PROMOTION("promotion", "promotion"),
	/**
	 * No known entitlement, including a missing one.
	 */
	UNKNOWN("unknown", "");

	private final String _label;
	private final String _viewerNotation;

	PurchaseType(String label, String viewerNotation) {
		_label = label;
		_viewerNotation = viewerNotation;
	}

	public String toString() {
		return _label;
	}

	/**
	 * The string stored in the folio's downloadEntitlementType, read back by getPurchaseType.
	 */
	public String getViewerPurchaseTypeNotation() {
		return _viewerNotation;
	}

	/**
	 * A free folio counts as FREE whatever its entitlement type; otherwise its entitlement type
	 * decides. This matches the database migration that fills downloadEntitlementType.
	 */
	public static PurchaseType calculateDownloadEntitlementType(Folio folio) {
		if (folio.isFree()) {
			return FREE;
		}
		return getPurchaseType(folio.getEntitlementType());
	}

	/**
	 * Reverse of getViewerPurchaseTypeNotation. Null (rows from before the column existed) or an
	 * unknown notation gives UNKNOWN.
	 */
	public static PurchaseType getPurchaseType(String viewerNotation) {
		if (viewerNotation != null) {
			for (PurchaseType type : values()) {
				if (type._viewerNotation.equals(viewerNotation)) {
					return type;
				}
			}
		}
		return UNKNOWN;
	}

	/**
	 * Takes an entitlement category from the JavaScript API, either a label or a viewer notation,
	 * ignoring case. Null, empty or unknown input gives UNKNOWN.
	 */
	public static PurchaseType fromString(String entitlementCategory) {
		if (entitlementCategory != null && entitlementCategory.length() > 0) {
			for (PurchaseType type : values()) {
				if (type._label.equalsIgnoreCase(entitlementCategory)
						|| type._viewerNotation.equalsIgnoreCase(entitlementCategory)) {
					return type;
				}
			}
		}
		return UNKNOWN;
	}
}
