/**
 * Progress sink that ignores every report it receives.
 */
class EEPROMDummyProgressEvent implements EEPROMProgressEvent {
	public void progressEvent(double progress) {
	}
}
