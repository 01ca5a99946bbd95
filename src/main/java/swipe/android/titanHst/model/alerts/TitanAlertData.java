/*
 * Read-only view of an alert's identity, sender, type, creation date, positions and org unit.
 * TitanAlert implements it and can be built from any implementation through its copy constructor.
 */
package swipe.android.titanHst.model.alerts;

import java.util.Date;

import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.TitanOrgUnit;

public interface TitanAlertData {
    String getId();

    boolean isActive();

    String getClientId();

    String getSenderId();

    String getSenderName();

    String getSenderEmail();

    String getSenderPhone();

    String getSenderRole();

    String getAlertTypeId();

    String getAlertTypeName();

    String getAlertTypeIcon();

    Date getCreationDate();

    TitanLocation getStartLocation();

    TitanLocation getLastLocation();

    TitanOrgUnit getOrgUnit();
}
