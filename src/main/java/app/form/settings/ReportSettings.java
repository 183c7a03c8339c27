package app.form.settings;

/**
 * One section of a form template: its name, description and SECTION_ID.
 */
public class ReportSettings {
  private final String sectionName;
  private final String sectionDescription;
  private final int sectionId;

  public ReportSettings(String sectionName, String sectionDescription, int sectionId) {
    this.sectionName = sectionName;
    this.sectionDescription = sectionDescription;
    this.sectionId = sectionId;
  }

  public String getSectionName() {
    return sectionName;
  }

  public String getTitle() {
    return sectionName;
  }

  public String getSectionDescription() {
    return sectionDescription;
  }

  public int getSectionId() {
    return sectionId;
  }

  public Integer getId() {
    return sectionId;
  }
}
