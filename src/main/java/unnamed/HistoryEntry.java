package unnamed;

/**
 * One entry of the placed calls history.
 */
public final class HistoryEntry {

	String name = null;
	String time = null;
	String details = null;
	String cost = null;
	

	
	public HistoryEntry(VoiceClient parent, String pName, String pTime, String pDetails, String pCost) {
		// parent is not stored. time, details and cost are null when the page had no such field.
		name = pName;
		time = pTime;
		details = pDetails;
		cost = pCost;
	}
	
}
