package unnamed;

/**
 * A forwarding phone of the account.
 */
public final class PhoneNumber {

	public int type;
	public String name;
	public String number;

	public PhoneNumber(VoiceClient parent, int pType, String pLabel, String pNumber) {
		// parent is not stored. pType is the value after "|" in the phone selection page.
		type = pType;
		name = pLabel;
		number = pNumber;
	}
	
}
