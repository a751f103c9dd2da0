/*
 * Runs a loopback HTTP server on a port the system picks. Every request goes through one
 * synchronized handler, which shares the account and token maps with addAccount and issueToken.
 * ClientLogin checks the password and issues a token. Every other path needs an Authorization
 * header carrying that token after auth=, and the call and cancel paths also need the account's
 * _rnr_se in the form. Unknown paths get 404.
 */
package voice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the voice web service that VoiceClient calls: a small server on the JDK's own
 * HttpServer, on loopback. It holds accounts (password, formatted number, _rnr_se, forwarding
 * phones), the auth tokens it issued and the calls placed, and answers the paths VoiceClient
 * requests in the markup its patterns read. Point VoiceClient at it with the system property
 * voiceplus.server set to base().
 */
public final class VoiceServiceStub {

	public static final class Phone {
		public final String number;
		public final int kind;
		public final String label;

		Phone(String number, int kind, String label) {
			this.number = number;
			this.kind = kind;
			this.label = label;
		}
	}

	public static final class Call {
		public final String dialled;
		public final Phone callback;
		public final long time = System.currentTimeMillis();
		public boolean cancelled;

		Call(String dialled, Phone callback) {
			this.dialled = dialled;
			this.callback = callback;
		}
	}

	public static final class Account {
		public final String email;
		public final String password;
		public final String formattedNumber;
		/** null: the account has no voice number, so no page carries a call token */
		public String rnrSe = UUID.randomUUID().toString();
		public boolean twoStep;
		public final List<Phone> phones = new ArrayList<Phone>();
		public final List<Call> calls = new ArrayList<Call>();

		Account(String email, String password, String formattedNumber) {
			this.email = email;
			this.password = password;
			this.formattedNumber = formattedNumber;
		}

		public Account addPhone(String number, int kind, String label) {
			phones.add(new Phone(number, kind, label));
			return this;
		}
	}

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Account> tokens = new HashMap<String, Account>();
	private final HttpServer server;

	public VoiceServiceStub() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized Account addAccount(String email, String password, String formattedNumber) {
		Account a = new Account(email, password, formattedNumber);
		accounts.put(email, a);
		return a;
	}

	/** A new auth token for the account, as the device's account manager would hold it. */
	public synchronized String issueToken(String email) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, accounts.get(email));
		return token;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if (path.equals("/accounts/ClientLogin")) {
			Account a = accounts.get(form.get("Email"));
			if (a != null && a.twoStep)
				reply(ex, 403, "Error=BadAuthentication\nInfo=InvalidSecondFactor\n");
			else if (a != null && a.password.equals(form.get("Passwd")))
				reply(ex, 200, "Auth=" + issueToken(a.email) + "\n");
			else
				reply(ex, 403, "Error=BadAuthentication\n");
			return;
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		Account a = auth == null ? null : tokens.get(auth.substring(auth.indexOf("auth=") + 5));
		if (a == null) {
			reply(ex, 403, "<html><body>Sign in again.</body></html>\n");
			return;
		}
		StringBuilder page = new StringBuilder("<html><body>\n");
		if (path.equals("/voice/m/sms")) {
			page.append("<b class=\"ms3\">").append(a.formattedNumber).append("</b>\n");
			if (a.rnrSe != null)
				page.append("<input type=\"hidden\" name=\"_rnr_se\" value=\"").append(a.rnrSe).append("\"/>\n");
		} else if (path.equals("/voice")) {
			page.append("'formatted': '").append(a.formattedNumber).append("'\n");
			if (a.rnrSe != null)
				page.append("'_rnr_se': '").append(a.rnrSe).append("'\n");
		} else if (path.equals("/voice/m/selectphone")) {
			for (Phone p : a.phones)
				page.append("<label><input type=\"radio\" name=\"phone\" value=\"").append(p.number).append("|")
						.append(p.kind).append("\">\n").append(p.label).append(": ").append(p.number).append("</label>\n");
		} else if (path.equals("/voice/inbox/recent/placed")) {
			for (int i = a.calls.size() - 1; i >= 0; i--) {
				Call c = a.calls.get(i);
				long minutes = (System.currentTimeMillis() - c.time) / 60000;
				page.append("<div class=\"gc-message-name\"><a class=\"gc-under gc-message-name-link\" href=\"#\">")
						.append(c.dialled).append("</a>\n<span class=\"gc-message-type\">").append(c.callback.label)
						.append(" - ").append(c.callback.number).append("</span>\n<span class=\"gc-message-relative\">")
						.append(minutes).append(" minutes ago</span>\n<span class=\"gc-message-call-details\">")
						.append(c.cancelled ? "Cancelled" : "Called back on " + c.callback.number)
						.append("</span>\n<span class=\"gc-message-cost\">$0.00</span></div>\n")
						.append("<div class=\"gc-message-tbl-actions\"></div>\n");
			}
		} else if (!form.containsKey("_rnr_se") || !form.get("_rnr_se").equals(a.rnrSe)) {
			reply(ex, 403, "<html><body>Bad request.</body></html>\n");
			return;
		} else if (path.equals("/voice/m/sendcall")) {
			String[] phone = form.get("phone").split("\\|");
			Phone callback = null;
			for (Phone p : a.phones)
				if (p.number.equals(phone[0]) && p.kind == Integer.parseInt(phone[1]))
					callback = p;
			if (callback == null) {
				reply(ex, 403, "<html><body>Unknown phone.</body></html>\n");
				return;
			}
			a.calls.add(new Call(form.get("number"), callback));
			page.append("Calling ").append(form.get("number")).append(", answer ").append(callback.number).append("\n");
		} else if (path.equals("/voice/m/callsms") && form.containsKey("cancel") && !a.calls.isEmpty()) {
			a.calls.get(a.calls.size() - 1).cancelled = true;
			page.append("Call cancelled.\n");
		} else {
			reply(ex, 404, "<html><body>Not found.</body></html>\n");
			return;
		}
		reply(ex, 200, page.append("</body></html>\n").toString());
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
