package app.forms.model;

/**
 * A labelled spinner answer and the data type of its choices.
 */
public class CodeItem {
	private final String label;
	private final String value;
	private String dataType;

	public CodeItem(String label, String value) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
}
