package com.gardafen.members.sdk.data;

import com.gardafen.members.sdk.SdkCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps sensitive data out of the database while biometrics are off: screens marked
 * TDScreenOptionHasSensitiveData and the member's identity (names, username, member id) then live
 * only here, in memory, for the life of the process. dataInMemory says which side holds them.
 */
public final class DataStore {
	public boolean dataInMemory;
	public String firstName;
	public String lastName;
	public String memberID;
	public final HashMap<String, Screen> secureScreenByIdentifiers = new HashMap<>();
	public final HashMap<String, Screen> secureScreenByNames = new HashMap<>();
	public String username;

	/** An empty store: nothing in memory, data kept in the database. */
	public static DataStore getInstance() {
		return new DataStore();
	}

	public void saveScreenToMemory(Screen screen) {
		secureScreenByNames.put(screen.name, screen);
		secureScreenByIdentifiers.put(screen.identifier, screen);
	}

	/**
	 * Moves the member's identity and the stored sensitive screens out of the database into memory.
	 * The caller saves the session user afterwards, which writes the cleared columns.
	 */
	public void migrateToMemory() {
		User user = SdkCore.currentSession;
		if (user != null) {
			firstName = user.getFirstNameDirect();
			lastName = user.getLastNameDirect();
			username = user.getUsernameDirect();
			memberID = user.getMemberIDDirect();
			user.setFirstName(null);
			user.setLastName(null);
			user.setUsername(null);
			user.setMemberID(null);
		}
		if (SdkCore.analytics != null) {
			for (Screen screen : SdkCore.analytics.getSensitiveScreens()) {
				saveScreenToMemory(screen);
				SdkCore.analytics.deleteScreen(screen);
			}
		}
		dataInMemory = true;
	}

	/**
	 * Moves the identity and the in-memory screens back into the database on a background thread,
	 * then runs done (if any) on that thread.
	 */
	public void migrateToDbAsync(final Runnable done) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				migrateToDb();
				if (done != null) {
					done.run();
				}
			}
		}, "DataStore_migrateToDb").start();
	}

	private synchronized void migrateToDb() {
		dataInMemory = false;
		User user = SdkCore.currentSession;
		if (user != null) {
			if (firstName != null) user.setFirstName(firstName);
			if (lastName != null) user.setLastName(lastName);
			if (username != null) user.setUsername(username);
			if (memberID != null) user.setMemberID(memberID);
			user.save();
		}
		firstName = null;
		lastName = null;
		username = null;
		memberID = null;
		List<Screen> screens = new ArrayList<>(secureScreenByNames.values());
		secureScreenByNames.clear();
		secureScreenByIdentifiers.clear();
		if (SdkCore.analytics != null && !screens.isEmpty()) {
			SdkCore.analytics.saveScreens(screens);
		}
	}
}
