/*
 * Plain mutable holder of one stored callback number; CallbackCallThread dials number and hands
 * type to placeCall.
 */
package unnamed;

/**
 * A stored callback number: visibility 0 is shown in the call type selector, 1 is hidden. type is
 * the phone's kind from the service, name its label.
 */
public final class CallbackEntry {

	public int visibility;
	public int type;
	public String name;
	public String number;

	public CallbackEntry(int pVisibility, int pType, String pName, String pNumber) {
		visibility = pVisibility;
		type = pType;
		name = pName;
		number = pNumber;
	}
}
