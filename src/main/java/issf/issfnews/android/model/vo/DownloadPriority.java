package issf.issfnews.android.model.vo;

public enum DownloadPriority {
    LOW("low"),
    MEDIUM("medium"),
    HIGH("high");

	/**
	 * Lowercase form, returned by toString and matched by fromString.
	 */
	private final String _priority;

    /**
     * Constructs a {@link DownloadPriority} enum.
     * @param priority Initial priority
     */
    DownloadPriority(String priority) {
        _priority = priority;
    }

    /**
     * This method returns a {@link DownloadPriority} instance given string priority.
     * @param priority Initial priority
     * @return The {@link DownloadPriority} matching {@code priority}, or {@code null} if {@code priority} is {@code null}
     *      or if {@code priority} does not match any listed representation.
     */
    public static DownloadPriority fromString(String priority) {
        if(priority != null) {
            for(DownloadPriority p : values()) {
                // Matches against toString rather than name(), ignoring case, so "HIGH", "high"
                // and "High" all give HIGH.
                if(priority.equalsIgnoreCase(p.toString())) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * This method returns the string representation of the {@link DownloadPriority} instance.
     */
    @Override
    public String toString() {
        return _priority;
    }
}
