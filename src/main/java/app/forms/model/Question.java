/*
 * Holds the text of one form question, fixed at construction.
 */
package app.forms.model;

public class Question {

	private final String text;

	public Question(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

}
