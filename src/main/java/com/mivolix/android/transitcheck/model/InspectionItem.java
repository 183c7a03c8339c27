package com.mivolix.android.transitcheck.model;

import android.util.SparseArray;

import app.util.Logger;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inspection Item and it's associated fields
 */
public class InspectionItem {

    private static final String TAG = "g";
    private final int itemId;
    private final int imageId;
    private final int locationId;
    private final int photoCode;
    private final int videoCode;
    private final String inspectionDate;
    private final int displayCode;
    @SuppressWarnings("FieldCanBeLocal")
    private final int noteCode;
    private final String name;
    private final String locationName;
    private final String description;
    /**
     * Never null: DisplayConfig.fromJson always returns an instance, with all codes 0 when
     * ITEM_DISPLAY is absent.
     */
    private final DisplayConfig display;
    /**
     * These initial collections are always replaced in the constructor by parseList results, which
     * are never null.
     */
    private ArrayList<Criteria> criteria = new ArrayList<>();
    private SparseArray<InspectionFlag> flags = new SparseArray<>();
    private SparseArray<InspectionParameter> parameters = new SparseArray<>();

	private String rmaNumber;
	private String warrantyStatus;
	private String requireReplacement;
	private String repairType;
	private String serialNumber;

    /**
     * Builds the item from the JSON of the inspection-package item; missing ints become -1,
     * missing strings "", missing arrays empty collections.
     */
    public InspectionItem(com.mivolix.android.transitcheck.inspection.InspectionItem item) {
        // Read JSON Object String
        JSONObject jsonObject = item.getJsonObject();

        // Read but not kept
        jsonObject.optInt("inspection_order".toUpperCase(Locale.US), -1);

        // Assigns InspectionItem Values
        this.itemId = jsonObject.optInt("item_id".toUpperCase(Locale.US), -1);
        // Key lookup is case-sensitive; "item_id".toUpperCase above yields "ITEM_ID", so all keys
        // are expected in upper case.
        this.imageId = jsonObject.optInt("IMAGE_ID",
                -1
        );
        this.locationId = jsonObject.optInt("LOCATION_ID",
                -1
        );
        this.photoCode = jsonObject.optInt("ITEM_PHOTO_CODE",
                -1
        );
        this.videoCode = jsonObject.optInt("ITEM_VIDEO_CODE",
                -1
        );
        this.displayCode = jsonObject.optInt("ITEM_DISPLAY_CODE",
                -1
        );
        this.noteCode = jsonObject.optInt("ITEM_NOTE_CODE",
                -1
        );
        this.name = jsonObject.optString("ITEM_NAME".toUpperCase(Locale.US), "");
        this.locationName = jsonObject.optString(
                "LOCATION_NAME", ""
        );
        this.description = jsonObject.optString("ITEM_DESC", "");

        // Assign Criteria List
        this.criteria = Criteria.parseList(jsonObject.optJSONArray(
                "ITEM_VALUES"));

        // Assign Inspection Parameters List
        this.parameters = InspectionParameter.parseList(jsonObject.optJSONArray(
                "INSPECTION_ITEM_PARAMETERS"));

        // Assign Inspection Flags List
        this.flags = InspectionFlag.parseList(jsonObject.optJSONArray(
                "INSPECTION_ITEM_FLAGS"));

        // Assign Inspection Display Config
        this.display = DisplayConfig.fromJson(jsonObject.optJSONObject(
                "ITEM_DISPLAY"));

        // The date comes from the item's value, not from its JSON object.
        inspectionDate = item.getValue();

		// If the extra text is not valid JSON, the error is logged and all five extra fields stay
		// null, so their getters can return null; an empty extra gives "" for each.
		try {
		    // Reads the extra details of this item when present
			if (item.getExtra().length() > 0) {
				JSONObject extra = new JSONObject(item.getExtra());
				this.repairType = extra.optString("REPAIR_TYPE", "");
				this.warrantyStatus = extra.optString("WARRANTY_STATUS", "");
				this.rmaNumber = extra.optString("RMA_NUMBER", "");
				this.serialNumber = extra.optString("SERIAL_NUMBER", "");
				this.requireReplacement = extra.optString("REQUIRE_REPLACEMENT", "");
            } else {
				this.serialNumber = "";
				this.rmaNumber = "";
				this.warrantyStatus = "";
				this.repairType = "";
				this.requireReplacement = "";
			}
		} catch (JSONException e) {
			Logger.logFatal(TAG, e.getMessage());
		}
    }

    /**
     * @return Get InspectionItem Description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return Get InspectionItem Display Code
     */
    public int getDisplayCode() {
        return displayCode;
    }

    /**
     * @return Get InspectionItem Item ID
     */
    public int getItemId() {
        return itemId;
    }

    /**
     * @return Get InspectionItem display attributes associated with this InspectionItem
     */
    public DisplayConfig getDisplay() {
        return display;
    }

    /**
     * @return The collection of associated InspectionFlag objects.
     */
    public SparseArray<InspectionFlag> getFlags() {
        return flags;
    }

    /**
     * @return The collection of InspectionParameter objects associated with this InspectionItem
     */
    public SparseArray<InspectionParameter> getParameters() {
        return parameters;
    }

    /**
     * @return the collection of Criteria objects associated with this InspectionItem
     */
    ArrayList<Criteria> getCriteria() {
        return criteria;
    }

    /**
     * @return Get InspectionItem Note Code
     */
    public int getNoteCode() {
        return noteCode;
    }

    /**
     * @return Get InspectionItem Location ID
     */
    public int getLocationId() {
        return locationId;
    }

    /**
     * @return Get InspectionItem name
     */
    public String getName() {
        return name;
    }

    /**
     * @return Get InspectionItem Photo Code
     */
    public int getPhotoCode() {
        return photoCode;
    }

    /**
     * @return InspectionItem Inspection Date
     */
    public String getInspectionDate() {
        return inspectionDate;
    }

    /**
     * @return Repair type attribute
     */
    public String getRepairType() { return repairType; }

    /**
     * @return Attribute "Require Replacement"
     */
	public String getRequireReplacement() { return requireReplacement; }

    /**
     * @return Attribute "RMA Number"
     */
	public String getRmaNumber() { return rmaNumber; }

    /**
     * @return Attribute "Serial Number"
     */
	public String getSerialNumber() { return serialNumber; }

    /**
     * @return Attribute "Warranty Status"
     */
	public String getWarrantyStatus() { return  warrantyStatus; }

    /**
     * @return Get InspectionItem Video Code
     */
    public int getVideoCode() { return videoCode; }

    /**
     * @return InspectionItem location name
     */
    public String getLocationName() {
        return locationName;
    }

    /**
     * Validates the inspection item based on all fields being valid
     *
     * @return true if InspectionItem if valid
     */
    public boolean isValid() {
        // Requires itemId of 0 or more, non-empty name and location name, at least one criteria,
        // and all four display codes above 0, so both the -1 defaults and the 0 codes from a
        // missing ITEM_DISPLAY fail. The display data type must also be supported. Image, photo,
        // video and note codes are not checked.
        return itemId > -1 && !name.isEmpty() && !locationName.isEmpty() && criteria.size() > 0
                && display.getDisplayDataTypeCode() > 0 && display.getDataTypeCode() > 0
                && display.getDisplayMethodCode() > 0 && display.getItemTypeCode() > 0
                && MaintItemsTableCheck.getSupportedDisplayDataTypes().contains(display.getDisplayDataTypeCode());
    }

    /**
     * @return The InspectionItems image ID
     */
    public int getImageId() {
        return imageId;
    }
}
