/*
 * Packs a username and password into one Base64 string and unpacks it. The two values are joined
 * with the literal ":voiceplus:", and each char becomes two bytes with the low byte shifted by its
 * index. decode reverses the shift and splits on the same marker, and decodeFirst keeps only the
 * first part.
 */
package unnamed;

import hu.ralviro.voiceplus.CallTypeSelector;

import java.util.ArrayList;

public class PackedStringCodec {
    public String label = null;
    public ArrayList<CallbackEntry> items = new ArrayList<CallbackEntry>();
    public ArrayList<String> entries = new ArrayList<String>();
	
    public static String encode(String username, String password){
        StringBuilder str = new StringBuilder(String.valueOf(username));
        str.append(":voiceplus:");
        str.append(password);
        char[] mess = str.toString().toCharArray();
        byte[] messBytes = new byte[mess.length * 2];
        for (int i = 0; i < mess.length; i++){
            // The high byte is kept as is and the low byte has the index added, wrapping mod 256;
            // 'a' (0x61) at index 2 gives 0x00, 0x63.
            messBytes[i*2] = (byte)(mess[i] >> 8);
            messBytes[i*2+1] = (byte)(mess[i] + i);
        }
        return Base64.encode(messBytes, Base64.DEFAULT);
    }
    
    public static String[] decode(String code){
    	byte[] messBytes = Base64.decode(code, Base64.DEFAULT);
        // With an odd byte count, the last byte is dropped.
        char[] mess = new char[messBytes.length / 2];
        for (int i = 0; i < mess.length; i++)
            mess[i] = (char)(((messBytes[i*2] & 0xFF) << 8) | ((messBytes[i*2+1] - i) & 0xFF));
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < mess.length; i++)
            str.append(mess[i]);
        // A username or password that contains the marker yields extra parts.
        return str.toString().split(":voiceplus:");
    }
    
    public static String decodeFirst(String code, String defaultCode){
    	String[] parts = decode(code);
    	// split never returns null, but gives an empty array when the text holds only separators,
    	// which falls back to defaultCode.
    	if(parts == null || parts.length <= 0)
    		return defaultCode;
    	else
    		return parts[0];
    }

	public PackedStringCodec(CallTypeSelector selector) {
	}
}
