/*
 * Maps the distribution states to lowercase names. toString returns the name, and fromString
 * matches it case-insensitively, so "Test" gives TEST. A null or unknown string throws
 * IllegalArgumentException.
 */
package issf.issfnews.android.model;

public enum DistributionState {
	/* @formatter:off */
	DISABLED("disabled"),
	TEST("test"),
	PRODUCTION("production");
	/* @formatter:on */

	private String _name;

	private DistributionState(String name) {
		this._name = name;
	}

	@Override
	public String toString() {
		return _name;
	}
	
	public static DistributionState fromString(String string){
		if (string != null) {
			for (DistributionState distributionState : DistributionState.values()) {
				if (string.equalsIgnoreCase(distributionState.toString())) {
					return distributionState;
				}
			}
		}
		throw new IllegalArgumentException("Unknown state");
	}

}
