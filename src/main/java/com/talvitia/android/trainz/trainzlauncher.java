/*
 * Launcher entry point, named Trainz, that hands the parent a trainzConfig for its settings.
 */
package com.talvitia.android.trainz;

import com.talvitia.android.N3vLauncher;

public class trainzlauncher extends N3vLauncher {
	
	public trainzlauncher() {
		super("Trainz");
	}
	
	protected LauncherConfig createConfig() {
		return new trainzConfig();
	}
}
