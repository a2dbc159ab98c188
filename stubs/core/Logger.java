// Stand-in for the video vendor SDK's logger hook (the vendor SDK is not served by Maven Central):
// the room controller reports what it does through it.
package core;

/** Told each message of the video room, with its level. */
public interface Logger {

	enum Level {
		DEBUG,
		INFO,
		ERR
	}

	void log(Level level, String message);
}
