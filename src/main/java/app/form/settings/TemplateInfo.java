package app.form.settings;

/**
 * The form being filled in: its template, its own id on the tablet (the DEV_TEMPLATE_ID of the
 * saved form JSON and the name of its folder), who fills it in and when.
 */
public class TemplateInfo {
  private final String templateName;
  private final Long startTime;
  private Long endTime;
  private Integer id;
  private Integer formId;
  private Integer staffId;
  private Integer vehicleId;
  private String staffName;
  private boolean editing;
  private Integer editId;
  private boolean scrollEnabled = true;

  public TemplateInfo(String templateName, long startTime) {
    this.templateName = templateName;
    this.startTime = startTime;
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  /** The tablet's id of this form, as getId(). */
  public Integer getDevTemplateId() {
    return id;
  }

  public void setDevTemplateId(Integer devTemplateId) {
    this.id = devTemplateId;
  }

  /** The id of the form template this form is filled from. */
  public Integer getFormId() {
    return formId;
  }

  public void setFormId(Integer formId) {
    this.formId = formId;
  }

  public Long getTemplateId() {
    return formId == null ? null : formId.longValue();
  }

  public String getTemplateName() {
    return templateName;
  }

  public Integer getStaffId() {
    return staffId;
  }

  public void setStaffId(Integer staffId) {
    this.staffId = staffId;
  }

  public Integer getVehicleId() {
    return vehicleId;
  }

  public void setVehicleId(Integer vehicleId) {
    this.vehicleId = vehicleId;
  }

  public void setStaffName(String staffName) {
    this.staffName = staffName;
  }

  /** The staff member filling in the form. */
  public String getCompletedBy() {
    return staffName;
  }

  public Long getStartTime() {
    return startTime;
  }

  public Long getEndTime() {
    return endTime;
  }

  public void setEndTime(Long endTime) {
    this.endTime = endTime;
  }

  public boolean isEditing() {
    return editing;
  }

  public void setEditing(Boolean editing) {
    this.editing = editing;
  }

  /** The id of the saved draft this form resumes. */
  public Integer getSavedFormId() {
    return editId;
  }

  public void setEditId(Integer editId) {
    this.editId = editId;
  }

  public boolean isScrollEnabled() {
    return scrollEnabled;
  }
}
