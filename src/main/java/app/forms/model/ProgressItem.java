package app.forms.model;

/**
 * A labelled signature answer.
 */
public class ProgressItem {
	private final String label;
	private final String value;

	public ProgressItem(String label, String value) {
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
