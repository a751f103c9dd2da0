/*
 * A client for the web voice service. It gets an auth token by email/password login or takes one
 * directly, then scrapes the session token _rnr_se and the formatted number from pages. With those
 * it posts call and cancel requests and scrapes the forwarding phones and the placed-call history.
 * fetchPage and postRequest both send authToken in the Authorization header, so it must be set
 * first; placeCall and cancelCall also need rnrSeToken. The three-string constructor rebuilds a
 * client from the getters' values without any network request.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.auth.AuthenticationException;

public final class VoiceClient implements Serializable{

	/**
	 * Generated serialUID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Taken from the login response's Auth= line or from a constructor.
	 */
	private String authToken = null;
	private String rnrSeToken = null;
	/**
	 * Stays empty when no number is found or the page reports CLIENT_ONLY.
	 */
	private String formattedNumber = "";
	
	/**
	 * Counts redirects within one fetchPage call. It is reset when each call starts and ends, and
	 * when the limit is hit.
	 */
	private int redirectCount = 0;

	/**
	 * Base address of the voice service; the system property voiceplus.server points it elsewhere.
	 */
	private static String server() {
		// The property is read on every call, so a change applies to later requests.
		return System.getProperty("voiceplus.server", "https://www.google.com/");
	}

	/**
	 * Tries the mobile SMS page first. If that page has no _rnr_se field, it reads the desktop
	 * page with the quoted-script patterns, and throws IllegalAccessException when that also
	 * fails.
	 */
	private void fetchTokens(boolean isMobile) {
		String page = "";
		try {
			String url = server() + "voice/m/sms";

			page = fetchPage(url, false);

			// Group 2 is a number shaped like "(555) 123-4567" inside a bold tag.
			Pattern p = Pattern.compile("(<b.*>)(\\(.*\\) .*-.*)(<\\/b>)");
			Matcher m = p.matcher(page);
			if (m.find())
				formattedNumber = m.group(2);

			//_rnr_se
			p = Pattern.compile("(name=\\\"_rnr_se\\\".*value=\\\")(.*)(\\\")");
			m = p.matcher(page);
			if (m.find()) {
				rnrSeToken = m.group(2);

			} else {

				url = server() + "voice";
				page = fetchPage(url, true);
	
				p = Pattern.compile("('formatted':.*')(.*)(')");
				m = p.matcher(page);
				if (m.find()) {
					formattedNumber = m.group(2);
					if (formattedNumber.equals("CLIENT_ONLY"))
						formattedNumber = "";
				}
			
				p = Pattern.compile("('_rnr_se':.*')(.*)(')");
				m = p.matcher(page);
				if (m.find())
					rnrSeToken = m.group(2);
				else
					throw new IllegalAccessException();
			}

		} catch (Exception ex) {
			// Passes IOException or IllegalAccessException through unchanged, even though this
			// method declares neither.
			throw rethrow(ex);
		}
	}

	private String postRequest(String url, String params) throws IOException {

		OutputStreamWriter wr;
		URLConnection conn;
		InputStreamReader isr;
		BufferedReader br;
		String input;
		String resultPage = new String();
		URL urlObj = new URL(url);
		// Lines of the response are joined with "\n\r".
		String auth = authToken;

		conn = urlObj.openConnection();
		conn.setRequestProperty("Authorization", "GoogleLogin auth=" + auth);
		conn.setRequestProperty("User-agent", "Mozilla/5.0 (Linux; U; Android 2.1-update1; en-us; sdk Build/ECLAIR) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
		conn.setDoOutput(true);
		wr = new OutputStreamWriter(conn.getOutputStream());
		wr.write(params);
		wr.flush();
		wr.close();

		try {
			isr = new InputStreamReader(conn.getInputStream());
			br = new BufferedReader(isr);

			while ((input = br.readLine()) != null)
				resultPage += input + "\n\r";

			br.close();

		} catch (Exception ex) {}

		// A failed read is swallowed above, so it ends here as "No response.", as does an empty
		// body.
		if (resultPage.length() == 0)
			throw new IOException("No response.");

		return resultPage;
	}

	/**
	 * Dowload a page
	 * @param url url to download
	 * @param isDesktop use a desktop user agent for the first request
	 * @return page content
	 * @throws IOException error
	 */
	private String fetchPage(String url, boolean isDesktop) throws IOException {
		int status = 401;
		InputStream in = null;
		HttpURLConnection conn = null;
		
		BufferedReader br = null;
		StringBuffer sb = null;
		String s = null;
		
		redirectCount = 0;
		// The update clause sets doIt back to true, so the loop ends only through break or a
		// throw.
		for(boolean doIt = true; doIt; doIt = true) {
			URL u = new URL(url);
			conn = (HttpURLConnection)u.openConnection();
	
			conn.setRequestProperty("Authorization", "GoogleLogin auth=" + authToken);
			conn.setRequestProperty("User-agent", isDesktop ? "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13" : "Mozilla/5.0 (Linux; U; Android 2.1-update1; en-us; sdk Build/ECLAIR) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
			
	        // Redirects are followed by hand, so each hop opens a new connection with the same
	        // Authorization header and the count can be capped.
	        conn.setInstanceFollowRedirects(false);
	        conn.connect();
	        
	        if (doIt)
	        	doIt = false;
	        
	        status = 401;
	        // If getResponseCode fails, status stays 401 and the error-stream branch is taken.
	        try { status = conn.getResponseCode(); } catch (Exception ex) {}
			if (status == HttpURLConnection.HTTP_OK) {
				in = conn.getInputStream();
				break;
			} else if (status == HttpURLConnection.HTTP_MOVED_PERM 
					|| status == HttpURLConnection.HTTP_MOVED_TEMP
					|| status == HttpURLConnection.HTTP_SEE_OTHER
					|| status == 307) {          
			
				redirectCount++;
				// The sixth redirect within one call throws.
				if(redirectCount > 5) {
					redirectCount = 0;
					throw new IOException(url + " : " + conn.getResponseMessage() + "(" + status + ") : Too manny redirects. exiting.");
				}
				
				String loc = conn.getHeaderField("Location");
	            if (loc == null || loc.equals("")) {
	            	throw new IOException(url + " : " + conn.getResponseMessage() + "(" + status + ") : Received moved answer but no Location. exiting.");
	            }
				
				// After the first redirect, the mobile user agent is always sent.
				isDesktop = false;
				url = loc;
				
			} else {
				in = conn.getErrorStream();
				// Any other status has its error body read and returned like a normal page.
				break;
			}
		}

		redirectCount = 0;
		if(in != null) {
			try {
				br = new BufferedReader(new InputStreamReader(in));
				sb = new StringBuffer();
				while((s = br.readLine()) != null)
					sb.append(s+"\n\r");
				br.close();
			} catch(Exception ex) {
				throw new IOException(url + " - " + conn.getResponseMessage() + "(" + status + ") - " + ex.getLocalizedMessage());
			}
		} else {
			// getErrorStream returns null when there is no body, and that ends here.
			throw new IOException(url + " : " + conn.getResponseMessage() + "(" + status + ") : InputStream was null : exiting.");
		}
		return sb.toString();
	}

	/**
	 * Lets a checked exception pass through a method that does not declare it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
		// T is inferred as RuntimeException at each call site, so callers need no throws clause;
		// the erased cast does nothing at run time and the original exception propagates. The
		// return type lets callers write throw rethrow(ex).
		throw (T) cause;
	}


	
	/**
	 * Posts a form of Email, Passwd, service and source to the login endpoint, then reads the
	 * Key=value lines of the reply.
	 */
	public VoiceClient(String email, String passwd) throws AuthenticationException, IllegalAccessException {
		String captchaUrlBase = "https://www.google.com/m/accounts/";
		String captchaUrl = null;
		String captchaToken = null;
		String error = "";
		String info = "";

		try {

			email = "Email=" + URLEncoder.encode(email, "UTF-8");
			passwd = "&Passwd=" + URLEncoder.encode(passwd, "UTF-8");

			String service = "grandcentral";
			service = "&service=" + URLEncoder.encode(service, "UTF-8");
			String source = "VoicePlus";
			source = "&source=" + URLEncoder.encode(source, "UTF-8");
			String params = email + passwd + service + source;

			String urlPath = server() + "accounts/ClientLogin";
			HttpURLConnection c = (HttpURLConnection) new URL(urlPath).openConnection();
			c.setRequestProperty("User-agent", "Mozilla/5.0 (Linux; U; Android 2.1-update1; en-us; sdk Build/ECLAIR) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
			OutputStreamWriter osw = null;
			BufferedReader rd = null;
			c.setDoOutput(true);
			osw = new OutputStreamWriter(c.getOutputStream());
			osw.write(params);
			osw.flush();
			c.connect();

			InputStream es = null;
			// Non-OK replies are still read from the error stream, so the Error= and Info= lines
			// are parsed.
			if (c.getResponseCode() == HttpURLConnection.HTTP_OK)
				es = c.getInputStream();
			else
				es = c.getErrorStream();

			// Get the response
			InputStreamReader isr = new InputStreamReader(es);
			rd = new BufferedReader(isr);
			String line;
			while ((line = rd.readLine()) != null) {

				int index;
				index = line.indexOf("Auth=");
				if (index >= 0)
					authToken = line.substring(index + 5).trim();
				else {
					// Error= is only looked for on lines without Auth=.
					index = line.indexOf("Error=");
					if (index >= 0)
						error = line.substring(index + 6).trim();
				}
				
				index = line.indexOf("Info=");
				if (index >= 0)
					info = line.substring(index + 5).trim();

				index = line.indexOf("CaptchaToken=");
				if (index >= 0)
					captchaToken = line.substring(index + 13).trim();

				index = line.indexOf("CaptchaUrl=");
				if (index >= 0)
					captchaUrl = captchaUrlBase + line.substring(index + 11).trim();
			}

			osw.close();
			rd.close();
			
			// With no Auth= line, the message is "error,info", e.g. "BadAuthentication," when Info
			// is absent.
			if (authToken == null)
				throw new AuthenticationException(error + "," + info);

			// Token scraping failures reach the caller through rethrow.
			fetchTokens(true);
		} catch (Exception ex) {
			throw rethrow(ex);
		}
	}
	
	/**
	 * Makes network requests through fetchTokens before returning.
	 */
	public VoiceClient(String pAuthToken) throws IllegalAccessException {

		//store credentials
		authToken = pAuthToken;
		
		fetchTokens(true);
	}

	public VoiceClient(String pAuth, String pRnr, String pFmtd) {
		authToken = pAuth;
		rnrSeToken = pRnr;
		formattedNumber = pFmtd;
	}

	public final void placeCall(String callbackNumber, String destinationNumber, int phoneType) throws IOException {
		// Build the request parameters
		String params = new String();
		// The phone field is the callback number and its phone type joined by "|", e.g. "5551234|2",
		// before URL encoding.
		params += "phone=" + URLEncoder.encode(callbackNumber + "|" + Integer.toString(phoneType), "UTF-8");
		params += "&number=" + URLEncoder.encode(destinationNumber, "UTF-8");
		// URLEncoder.encode throws NullPointerException when rnrSeToken was never set.
		params += "&_rnr_se=" + URLEncoder.encode(rnrSeToken, "UTF-8");
		// The response is only checked for being non-empty.
		postRequest(server() + "voice/m/sendcall", params);
	}

	public final void cancelCall() throws IOException {
		// Build the request parameters
		String params = new String();
		params += "_rnr_se=" + URLEncoder.encode(rnrSeToken, "UTF-8");
		params += "&cancel=Cancel";
		postRequest(server() + "voice/m/callsms", params);
	}

	public final PhoneNumber[] getForwardingPhones() {
		try {
			String forwardingIndex = server() + "voice/m/selectphone";
			String call = fetchPage(forwardingIndex, false);

			List<PhoneNumber> result = new ArrayList<PhoneNumber>();
			// For input like name="phone" value="5551234|2">Mobile:, group 2 is "5551234", group 4
			// "2" (the type) and group 8 "Mobile". A non-numeric type throws
			// NumberFormatException, which is not caught.
			Pattern p = Pattern.compile("(name=\"phone\" value=\")(.*?)(\\|)(.*?)(\")(.*?)(\\s*)(.*?)(:)");
			Matcher m = p.matcher(call);

			while (m.find()) {
				PhoneNumber pp = new PhoneNumber(this,
					Integer.parseInt(m.group(4)),
					m.group(8),
					m.group(2));
				result.add(pp);
			}

			return result.toArray(new PhoneNumber[0]);
		} catch (IOException ex) {
			// Returns null on a network error and an empty array when nothing matches.
			return null;
		}
	}

	/**
	 * A raw list of HistoryEntry, or null on a network error.
	 */
	public final ArrayList getRecentCalls() {
		
		ArrayList result = null;
		try {
			String callUrl = server() + "voice/inbox/recent/placed";
			String callsPage = fetchPage(callUrl, false);
			// Line breaks are removed so the non-greedy patterns can span an entry's original
			// lines.
			callsPage = callsPage.replaceAll("\r|\n","");

			result = new ArrayList();
			// Each match covers one history entry, from its name cell to its actions cell.
			Pattern item = Pattern.compile("(\"gc-message-name\")(.*?)(\"gc-message-tbl-actions\")");
			Matcher imatch = item.matcher(callsPage);

			while (imatch.find()) {
				//name
				String name = null;
				Pattern nameRE = Pattern.compile("(\"gc-under gc-message-name-link\")(.*?)(\\>)(.*?)(\\<)");
				Matcher namemm = nameRE.matcher(imatch.group(0));
				// Entries without a name link are skipped.
				if(namemm.find())
					name = namemm.group(4);
				else
					continue;
				//number type
				Pattern numberTypeRe = Pattern.compile("(\"gc-message-type\">)(.*?)(\\<)");
				Matcher numbertypemm = numberTypeRe.matcher(imatch.group(0).trim());
				if(numbertypemm.find()) {
					String numberType = numbertypemm.group(2).trim();
					// A type text such as "mobile - 5551234" becomes "mobile", and the name
					// becomes "Name (mobile)".
					int pos = numberType.indexOf(" - ");
					if(pos >= 0)
						numberType = numberType.substring(0, pos);
					numberType = numberType.replace(" ", "");
					name += " (" + numberType + ")";
				}
				//relative time
				Pattern timeRE = Pattern.compile("(\"gc-message-relative\">)(.*?)(\\<)");
				Matcher timemm = timeRE.matcher(imatch.group(0));
				String time = null;
				if(timemm.find())
					time = timemm.group(2).trim();
				//details
				Pattern detRE = Pattern.compile("(\"gc-message-call-details\">)(.*?)(\\<)");
				Matcher detmm = detRE.matcher(imatch.group(0));
				String details = null;
				if(detmm.find())
					details = detmm.group(2).trim();
				//cost
				Pattern priceRE = Pattern.compile("(\"gc-message-cost\">)(.*?)(\\<)");
				Matcher pricemm = priceRE.matcher(imatch.group(0));
				String price = null;
				if(pricemm.find())
					price = pricemm.group(2).trim();
			
				// Time, details and cost stay null when their cells are missing.
				HistoryEntry he = new HistoryEntry(this,
						name,
						time,
						details,
						price);
				result.add(he);
			}
		} catch (IOException ex) {
			result = null;
		}

		return result;
	}

	/* Getters */

	public final String getAuthToken() {
		return authToken;
	}

	public final String getRnrSeToken() {
		return rnrSeToken;
	}
	
	public final String getFormattedNumber() {
		return formattedNumber;
	}

}
