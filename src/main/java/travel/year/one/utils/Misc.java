/*
 * Moves a server-side account onto this device and rewrites local settings to match it.
 * restoreUser fetches RestoreUser for the account and this device. If the account has a path and a
 * session, it saves the path details and scans that path's awards and notifications for their
 * highest IDs. It then clears local path stats, stored steps and the goal, and stores the restored
 * IDs. The outcome is returned as a RestoreStatus rather than thrown.
 */
package travel.year.one.utils;

import travel.year.one.activities.Application;
import travel.year.one.entities.Award;
import travel.year.one.entities.Notification;
import travel.year.one.entities.PathDetails;
import travel.year.one.entities.PathStats;
import travel.year.one.entities.RestoreUser;

public class Misc
{
	public enum RestoreStatus { OK, INVALID_ACCOUNT, ERROR };
	
	public static RestoreStatus restoreUser(final String accountID)
	{
		try
		{
			final RestoreUser rs = new RestoreUser(accountID, Settings.getDeviceID());
			
			// An unknown account returns before anything local is cleared.
			if (rs.getUserID() == null)
				return RestoreStatus.INVALID_ACCOUNT;
			
			// Both stay 0 when the account has no active path.
			Integer lastAwardId = 0;
			Integer lastNotificationID = 0;
			
			if (rs.getPathID() != null && rs.getSessionID() != null)
			{
				final PathDetails details = new PathDetails(rs.getPathID(), rs.getSessionID());
				details.save();
				
				final PathStats stats = new PathStats(rs.getSessionID(), Settings.getDeviceID(), null, null);
				
				// find the latest award and notification IDs
				
				for (Award award : stats.getAwards())
					if (award.getID() > lastAwardId)
						lastAwardId = award.getID();
				
				for (Notification notification : stats.getNotifications())
					if (notification.getID() > lastNotificationID)
						lastNotificationID = notification.getID();
			}
			
			// Reached only after the remote reads. An exception from those returns ERROR before
			// any of the clearing below.
			PathStats.delete();
			StepsStorage.getInstance().clear();
			
			Settings.clearGoal();
			Settings.setLastAwardID(lastAwardId);
			Settings.setLastNotificationID(lastNotificationID);
			Settings.setPathID(rs.getPathID());
			Settings.setSessionID(rs.getSessionID());
			Settings.setUserCode(rs.getUserCode());
			Settings.setUserID(rs.getUserID());
			Settings.setAccountID(rs.getAccountID());
			// Name and email are reset, not restored.
			Settings.setUserName(null);
			Settings.setUserEmail(null);
			
			// Hardware step counting is selected only if the device has a counter and no mode has
			// been chosen yet.
			if(Application.hasStepCounter() && !Settings.hasStepsMode()) Settings.setStepsMode(Settings.STEPSMODE.HARDWARE);
		}
		
		catch (Exception e) { return RestoreStatus.ERROR; }
		
		return RestoreStatus.OK;
	}
}
