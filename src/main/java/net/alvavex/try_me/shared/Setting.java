/*
 * Keeps the notification on/off choice in the "SETTINGS" preferences; setNotification changes
 * memory only until save() commits it.
 */
package net.alvavex.try_me.shared;

import android.content.Context;
import android.content.SharedPreferences;

public class Setting {

	private SharedPreferences settingSP;
	
	private boolean notification;
	public Setting(Context context) {
		settingSP = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
	
		// Defaults to enabled when the key was never saved.
		notification = settingSP.getBoolean("notification", true);
	}
	
	public void setNotification(boolean notification) {
		this.notification = notification;
	}
	
	public boolean getNotification() {
		return notification;
	}
	
	public void save() {
		SharedPreferences.Editor settingSPEditor = settingSP.edit();

		settingSPEditor.putBoolean("notification", notification);
		
		settingSPEditor.commit();
	}
}
