/*
 * Editable draft of a device's name, location, notes, media and org unit. It starts empty for a
 * new device or is copied from an existing TitanDeviceConfiguration. hasChanged compares the draft
 * against that previous configuration.
 */
package swipe.android.titanHst.model.hardware;

import java.util.Objects;

public class TitanNewDeviceConfiguration {

    private static final String TAG = "TitanNewDeviceConfiguration";
    private String name;
    private TitanDeviceLocation location;
    private String notes;
    private String mediaId;
    private String orgUnitName;
    private String orgUnitId;
    private boolean removeMedia = false;
    private TitanDeviceConfiguration previous = null;

    public TitanNewDeviceConfiguration() {
        this.name = "";
        this.notes = null;
        this.mediaId = null;
        this.previous = null;
        this.location = null;
    }

    /**
     * Copies the previous values but starts with no media id, so only newly chosen media is
     * reported. The location is taken as getLocation returns it and may be the same object the
     * previous configuration holds.
     */
    public TitanNewDeviceConfiguration(TitanDeviceConfiguration previous) {
        this.name = previous.getName();
        this.location = previous.getLocation();
        this.notes = previous.getNotes();
        this.orgUnitId = previous.getOrgUnitId();
        this.orgUnitName = previous.getOrgUnitName();
        this.mediaId = null;
        this.previous = previous;
    }

    /**
     * With no previous configuration, the draft always counts as changed. Only name, location and
     * notes are compared, so an edit to org unit or media alone returns false. To have a location
     * edit detected, set a new TitanDeviceLocation rather than editing a possibly shared one in
     * place.
     */
    public boolean hasChanged() {
        if (previous == null) {
            return true;
        } else {
            return !(Objects.equals(name, previous.getName()) &&
                    Objects.equals(location, previous.getLocation()) &&
                    Objects.equals(notes, previous.getNotes()));
        }

    }

    public String getOrgUnitId() {
        return orgUnitId;
    }

    public void setOrgUnitId(final String orgUnitId) {
        this.orgUnitId = orgUnitId;
    }

    public String getOrgUnitName() {
        return orgUnitName;
    }

    public void setOrgUnitName(final String orgUnitName) {
        this.orgUnitName = orgUnitName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TitanDeviceLocation getLocation() {
        return location;
    }

    public void setLocation(TitanDeviceLocation location) {
        this.location = location;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

}
