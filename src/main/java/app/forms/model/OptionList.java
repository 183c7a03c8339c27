/*
 * Keeps a name plus an initially empty list of Selection items. Callers add to that list through
 * the same reference that getItems() hands back.
 */
package app.forms.model;

import app.form.item.Selection;

import java.util.ArrayList;
import java.util.List;

public class OptionList {
	private final String name;
	private final List<Selection> items;


	public OptionList(String name, String type) {
		this.name = name;
		this.items = new ArrayList<>();
	}

	public String getName() {
		return name;
	}

	public List<Selection> getItems() {
		return items;
	}
}
