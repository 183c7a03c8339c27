package app.forms.model;

/**
 * A labelled text answer.
 */
public class TextField {
	private final String label;
	private final String value;

	public TextField(String label, String value) {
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
