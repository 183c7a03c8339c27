/*
 * Holds summary data for one form. The name and index are fixed at construction, and the sections
 * list starts empty and is filled through getSections(). completedBy, portalId and values stay
 * null until their setters run.
 */
package app.forms.model;

import java.util.ArrayList;
import java.util.List;

public class FormSummary {
	private final String name;
	private int index;
	private String completedBy;
	private Long portalId;
	private List<Object> values;
	private final List<FormStep> sections;

	public FormSummary(String name, int index) {
		this.name = name;
		this.index = index;
		sections = new ArrayList<>();
	}

	public String getCompletedBy() {
		return completedBy;
	}

	public List<Object> getValues() {
		return values;
	}

	public Long getPortalId() {
		return portalId;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}
	public List<FormStep> getSections() {
		return sections;
	}

	public void setCompletedBy(String completedBy) {
		this.completedBy = completedBy;
	}

	public void setValues(List<Object> values) {
		this.values = values;
	}

	public void setRecordId(Long valueOf) {
	}

	public void setPortalId(Long asLong) {
		this.portalId = asLong;
	}

}
