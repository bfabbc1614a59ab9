package norvivex.service;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.modules.audio.AudioResampler;
import norvivex.modules.multimedia.data.AudioSettings;

/**
 * Tracks the gong key and the PTT key together and decides what the audio engine transmits.
 *
 * <ul>
 *   <li>Gong pressed while capture is active: the gong file is mixed into the capture
 *       ({@link State#MIX}).
 *   <li>Gong pressed without capture: the gong file becomes the PTT source and the floor
 *       is requested ({@link State#FILE_ONLY}).
 *   <li>PTT pressed while idle: the floor is requested for the microphone
 *       ({@link State#MIC_ONLY}).
 *   <li>PTT pressed while only the gong is transmitting: the engine switches to mixing
 *       ({@link State#MIX}).
 * </ul>
 *
 * Leaving {@link State#MIX}: releasing the gong keeps the floor with PTT, releasing PTT while
 * the gong is still held hands the transmission back to the gong file without a new floor request.
 */
public class GongController
{
	private static final Logger LOGGER = LoggerFactory.getLogger(GongController.class);

	/** Which sources are currently feeding audio. */
	public enum State
	{
		/** No gong, no PTT; nobody owns the floor; file not playing. */
		IDLE,
		/** Only the microphone is transmitting. */
		MIC_ONLY,
		/** Only the gong file is transmitting. */
		FILE_ONLY,
		/** Microphone and gong file are mixed. */
		MIX
	}

	/**
	 * Changed only inside synchronized methods; the atomic lets getState() read it without the
	 * lock.
	 */
	private final AtomicReference<State> state = new AtomicReference<>(State.IDLE);
	/** Set while the gong key is down, so that key repeats are ignored. */
	private final AtomicBoolean gongKeyHeld = new AtomicBoolean(false);
	/** Set while the PTT key is down. */
	private final AtomicBoolean pttKeyHeld = new AtomicBoolean(false);

	/** Gong file resolved at the last gong key press. */
	private volatile File gongFile;
	/** Default gong location, used when no configured gong file exists. */
	private final String defaultGongSound = String.format("%s/sounds/new_sds.wav", System.getProperty("user.dir"));

	/**
	 * Cache of the gong file converted to the engine format (48000 Hz mono WAV).
	 * Keyed by path+mtime+length, so the conversion happens once per file version.
	 */
	private volatile byte[] cachedGongBytes;
	private volatile String cachedGongKey;
	/** The gong bytes used for the current gong key press; null if the file could not be loaded. */
	private volatile byte[] activeGongBytes;

	/**
	 * Enables or disables local monitoring of the gong file with the configured delay;
	 * without settings, monitoring is enabled with a 120 ms delay.
	 */
	private void armLocalPlayback()
	{
		AudioSettings s = Globals.AUDIO_VIDEO_SETTING;
		boolean enabled = (s == null) || s.isGongMonitorEnabled();
		// Without audio settings, monitoring is on with a 120 ms delay.
		long delayMs = (s != null) ? s.getGongMonitorDelayMs() : 120L;
		Globals.SERVICE.getAudioEngine().setFileAudioLoopback(enabled, delayMs);
	}

	/**
	 * Gong key press. See the class-level decision rules.
	 */
	public synchronized void onGongPressed()
	{
		// Auto-repeat presses while the key is down are ignored; without this, each repeat would
		// reload the file and request the floor again.
		if(!gongKeyHeld.compareAndSet(false, true)) {
			return;
		}

		// Resolved on every press, so a changed gong setting applies to the next press.
		gongFile = resolveGongFile();
		activeGongBytes = getOrLoadGongBytes(gongFile);
		armLocalPlayback(); // local monitoring of the gong per the user's setting
		// The engine's capture state decides, not pttKeyHeld, so a PTT started outside this
		// controller also leads to mixing.
		if(Globals.SERVICE.getAudioEngine().isCapturing())
		{
			// mixing: the current transmission keeps going, the file is played over it
			state.set(State.MIX);
			if(activeGongBytes != null)
			{
				Globals.SERVICE.getAudioEngine().startFileMixing(activeGongBytes);
			}
			else
			{
				// No bytes could be loaded, so the engine is given the file.
				Globals.SERVICE.getAudioEngine().startFileMixing(gongFile); // no bytes loaded, the engine reads the file itself
			}
			LOGGER.debug("Gong pressed: capture active -> MIX");
		}
		else
		{
			// FILE_ONLY: the gong file becomes the PTT source and requests the floor
			state.set(State.FILE_ONLY);
			if(activeGongBytes != null)
			{
				Globals.SERVICE.getPttManager().setFilePttSource(gongFile, activeGongBytes);
			}
			else
			{
				Globals.SERVICE.getPttManager().setFilePttSource(gongFile);
			}
			Globals.SERVICE.getPttManager().requestOrTogglePtt(true, false);
			LOGGER.debug("Gong pressed: no capture -> FILE_ONLY");
		}
	}

	/**
	 * Gong key release.
	 */
	public synchronized void onGongReleased()
	{
		// Cleared before the switch, so a later PTT release in MIC_ONLY goes to IDLE rather than
		// FILE_ONLY.
		gongKeyHeld.set(false);
		switch(state.get())
		{
			case FILE_ONLY: // hand the floor back
				state.set(State.IDLE);
				Globals.SERVICE.getPttManager().requestOrTogglePtt(false, false);
				LOGGER.debug("Gong released: FILE_ONLY -> IDLE");
				break;
			case MIX: // mic uninterrupted, floor stays with PTT
				state.set(State.MIC_ONLY);
				Globals.SERVICE.getAudioEngine().stopFileMixing();
				LOGGER.debug("Gong released: MIX -> MIC_ONLY (floor stays with PTT)");
				break;
			case IDLE: // nothing to hand back
				break;
			case MIC_ONLY:
				break;
		}
	}

	/**
	 * PTT key press: requests the floor from {@link State#IDLE}, or switches a
	 * gong-only transmission to mixing.
	 */
	public synchronized void onPttPressed()
	{
		// Returns only when the press is a repeat and the microphone is already transmitting. If
		// the state was reset while the key stayed down, a repeat from IDLE or FILE_ONLY still
		// acts.
		if(!pttKeyHeld.compareAndSet(false, true) && isPttRepeat(state.get())) {
			return; // key repeat while the microphone is already transmitting
		}
		switch(state.get())
		{
			case IDLE: // nobody owns the floor and the file is not playing: request floor from PTT
				state.set(State.MIC_ONLY);
				Globals.SERVICE.getPttManager().requestOrTogglePtt(true, false);
				LOGGER.debug("PTT pressed: IDLE -> MIC_ONLY");
				break;
			case FILE_ONLY: // the gong keeps the floor, the microphone is mixed in
				state.set(State.MIX);
				// The gong already holds the floor, so no new floor request is made; the file just
				// stops being the PTT source.
				Globals.SERVICE.getPttManager().setFilePttSource(null);
				if(activeGongBytes != null)
				{
					Globals.SERVICE.getAudioEngine().switchToMixMode(activeGongBytes);
				}
				else
				{
					Globals.SERVICE.getAudioEngine().switchToMixMode(resolveGongFile());
				}
				LOGGER.debug("PTT pressed: FILE_ONLY -> MIX");
				break;
			case MIC_ONLY: // PTT already held, nothing to do
				break;
			case MIX: // both keys already held, nothing to do
				break;
		}
	}

	/**
	 * PTT key release - the mirror image of {@link #onPttPressed}.
	 * <p>{@link State#MIX}->{@link State#FILE_ONLY} happens without a floor request:
	 * the gong, still held, keeps transmitting.
	 */
	public synchronized void onPttReleased()
	{
		pttKeyHeld.set(false);
		State current = state.get();
		// FILE_ONLY and IDLE map to themselves, so a PTT release never releases a floor the gong
		// owns.
		State release = nextStateOnPttRelease(current, gongKeyHeld.get());
		if(release == current) {
			return; // PTT was not transmitting
		}
		// The new state is stored before the engine and PTT manager are called.
		state.set(release);
		switch(current)
		{
			case MIC_ONLY: // release the floor
				Globals.SERVICE.getPttManager().requestOrTogglePtt(false, false);
				LOGGER.debug("PTT released: MIC_ONLY -> IDLE");
				break;
			case MIX:
				if(release == State.FILE_ONLY)
				{
					// gong still held: the file stays the talker, no requestOrTogglePtt
					if(activeGongBytes != null)
					{
						// The PTT manager source and the engine mode are both switched back to the
						// file.
						Globals.SERVICE.getPttManager().setFilePttSource(gongFile, activeGongBytes);
						Globals.SERVICE.getAudioEngine().switchToFileOnlyMode(activeGongBytes);
					}
					else
					{
						Globals.SERVICE.getPttManager().setFilePttSource(gongFile);
						Globals.SERVICE.getAudioEngine().switchToFileOnlyMode(gongFile);
					}
					LOGGER.debug("PTT released: MIX -> FILE_ONLY (floor stays with the gong)");
					break;
				}
				// both keys released - stop the file and release the floor
				Globals.SERVICE.getAudioEngine().stopFileMixing();
				Globals.SERVICE.getPttManager().requestOrTogglePtt(false, false);
				LOGGER.debug("PTT released: MIX -> IDLE");
				break;
			default:
				break;
		}
	}

	/**
	 * Whether a PTT press without a preceding release is a key repeat, i.e. the
	 * microphone is already transmitting.
	 */
	static boolean isPttRepeat(State state)
	{
		// FILE_ONLY and IDLE never count as repeats, so a press in those states always takes
		// effect.
		return state == State.MIX || state == State.MIC_ONLY;
	}

	/**
	 * State after a PTT release: {@link State#FILE_ONLY} if the gong is still held in
	 * {@link State#MIX}, {@link State#IDLE} when leaving a microphone transmission,
	 * otherwise unchanged.
	 */
	static State nextStateOnPttRelease(State current, boolean gongKeyHeld)
	{
		return switch(current)
		{
			case MIX -> gongKeyHeld ? State.FILE_ONLY : State.IDLE;
			case MIC_ONLY -> State.IDLE;
			case FILE_ONLY, IDLE -> current;
		};
	}

	/**
	 * A PTT transmission started outside this controller: tracked as {@link State#MIC_ONLY}
	 * when idle, otherwise ignored.
	 */
	public synchronized void onExternalPttStarted()
	{
		// Only IDLE changes; FILE_ONLY and MIX keep their state.
		if(state.get() == State.IDLE)
		{
			state.set(State.MIC_ONLY);
			LOGGER.debug("External PTT start detected: IDLE -> MIC_ONLY");
		}
	}

	/**
	 * Like {@link #onPttReleased}, but triggered externally, see {@link #onExternalPttStarted}.
	 * No floor release is requested here.
	 */
	public synchronized void onExternalPttStopped()
	{
		State current = state.get();
		// The floor was released outside this controller, so only local playback is stopped.
		// FILE_ONLY is left as it is.
		if(current == State.MIX)
		{
			// only stop the file playback, without requestOrTogglePtt
			Globals.SERVICE.getAudioEngine().stopFileMixing();
			state.set(State.IDLE);
			LOGGER.debug("External PTT stop detected: MIX -> IDLE (mixing stopped)");
		}
		else if(current == State.MIC_ONLY)
		{
			state.set(State.IDLE);
			LOGGER.debug("External PTT stop detected: MIC_ONLY -> IDLE");
		}
	}

	public State getState()
	{
		return state.get();
	}

	/**
	 * Returns the gong file converted to the engine format, cached per file version.
	 * Falls back to the raw file content if the conversion fails; returns null if the
	 * file can't be read either.
	 */
	private byte[] getOrLoadGongBytes(File file)
	{
		String path = file.getAbsolutePath();
		// For example, "/opt/g.wav|1000|44". Editing the file changes the mtime or the length,
		// which forces a new conversion. Only one version is kept.
		String key = path + "|" + file.lastModified() + "|" + file.length();
		if(cachedGongBytes != null && key.equals(cachedGongKey))
		{
			return cachedGongBytes;
		}
		byte[] bytes = null;
		try
		{
			long startedAt = System.currentTimeMillis();
			bytes = AudioResampler.resampleToWavBytes(file);
			LOGGER.info("Gong file converted to engine format and cached: '{}' ({} bytes, {} ms)",
					path, bytes.length, System.currentTimeMillis() - startedAt);
		}
		catch(Exception e)
		{
			LOGGER.warn("Failed to convert gong file '{}' to engine format: {} - falling back to the raw file, which is transmitted at the wrong speed unless it is already 48000 Hz mono",
					path, e.getMessage());
			try
			{
				// Raw bytes are cached under the same key as converted ones, so the conversion is
				// not retried until the file changes.
				bytes = Files.readAllBytes(file.toPath());
			}
			catch(Exception readError)
			{
				LOGGER.warn("Failed to load gong file into memory '{}': {}", path, readError.getMessage());
			}
		}
		// Nothing is cached after a failure, so the next press tries to load the file again.
		if(bytes != null)
		{
			cachedGongBytes = bytes;
			cachedGongKey = key;
		}
		return bytes;
	}

	/**
	 * The gong file from the settings if it is set and exists, otherwise the default gong.
	 */
	public File resolveGongFile()
	{
		if(Globals.AUDIO_VIDEO_SETTING != null)
		{
			String path = Globals.AUDIO_VIDEO_SETTING.getGongFilePath();
			// A null, blank or missing configured path falls back to the default. The default file
			// itself is not checked for existence.
			if(path != null && !path.isBlank())
			{
				File f = new File(path);
				if(f.exists())
				{
					return f;
				}
			}
		}
		return new File(defaultGongSound);
	}
}
