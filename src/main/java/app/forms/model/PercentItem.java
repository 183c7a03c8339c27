package app.forms.model;

/**
 * A labelled slider answer; the value is the percent.
 */
public class PercentItem {
	private final String label;
	private final String value;

	public PercentItem(String label, String value) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}
}
