/**
 * Prints progress across several segments to the console, rewriting one line with a carriage
 * return. With 4 segments, currentSegment 1 and curProgress 0.5, it prints 0.25+0.125 = 37.5%;
 * reaching 1 prints a final line instead.
 */
class ConsoleEEPROMProgressEvent implements EEPROMProgressEvent {
	public int currentSegment = 0, numSegments = 1;
	
	public void init() {
		numSegments = 1;
		currentSegment = 0;
	}
	
	public void init(int numSegments) {
		this.numSegments = numSegments;
		currentSegment = 0;
	}
	
	public void nextSegment() {
		currentSegment++;
	}
	
	public void progressEvent(double curProgress) {
		double progress = (double)currentSegment/(double)numSegments+curProgress/numSegments;
		
		if (progress < 1) {
			System.out.format("Done %.3f%%       \r", progress*100);
			System.out.flush();
		} else {
			System.out.println("All done!         ");
		}
	}
}
