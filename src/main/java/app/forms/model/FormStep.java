/*
 * Holds one form section: its id and label, a pages list that starts empty and is filled through
 * getPages(), and a progress value that stays 0 until setProgress is called.
 */
package app.forms.model;

import java.util.ArrayList;
import java.util.List;

public class FormStep {
	private final String label;
	private final String id;
	private List<FormPage> pages;
	private int progress;


	public FormStep(String id, String name) {
		this.id = id;
		this.label = name;
		pages = new ArrayList<>();
	}

	public List<FormPage> getPages() {
		return pages;
	}

	public String getLabel() {
		return label;
	}

	public int getProgress() {
		return progress;
	}

	public String getId() {
		return id;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}
}
