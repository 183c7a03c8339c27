/*
 * Holds a named list of Selection items. The list starts empty and callers fill it through the
 * live list that getItems() returns.
 */
package app.forms.model;

import app.form.item.Selection;

import java.util.ArrayList;
import java.util.List;

public class ChoiceList {
	private final String name;
	private final List<Selection> items;

	public ChoiceList(String name, String type) {
		this.name = name;
		items = new ArrayList<>();
	}

	public String getName() {
		return name;
	}

	public List<Selection> getItems() {
		return items;
	}
}
