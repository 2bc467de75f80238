/**
 * Receives the fraction of the current segment done so far, reaching 1 at its end.
 */
public interface EEPROMProgressEvent {
	public void progressEvent(double progress);
}
