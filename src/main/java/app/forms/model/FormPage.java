/*
 * Holds one form page: its title, a position that stays 0 until setPosition is called, and answer
 * and question lists that start empty and are filled through the lists the getters return.
 */
package app.forms.model;

import java.util.ArrayList;
import java.util.List;

public class FormPage {

	private final String title;
	private final List<Object> answers;
	private List<Question> questions;
	private int position;

	public FormPage(String title) {
		this.title = title;
		answers = new ArrayList<>();
		questions = new ArrayList<>();
	}

	public int getPosition() {
		return position;
	}

	public List<Object> getAnswers() {
		return answers;
	}

	public String getTitle() {
		return title;
	}

	public List<Question> getQuestions() {
		return questions;
	}

	public void setPosition(int position) {
		this.position = position;
	}

}
