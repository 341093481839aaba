// A stand-in for the fund centre's server, for tests and runs on this machine: not the real server.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import org.json.*;

/**
 * Answers the app's calls from the records in data.json, a class-path resource beside this class,
 * listening on 127.0.0.1 only. Form fields come by POST (x-www-form-urlencoded, UTF-8) or GET;
 * answers are JSON. Balances, plans, repayments and sums are worked out from the records.
 */
public final class FundCentreServer {
	private static final String JSON = "application/json; charset=utf-8";
	private static final DateTimeFormatter YM = DateTimeFormatter.ofPattern("yyyyMM");

	private final HttpServer http;
	private final ExecutorService pool;
	private final JSONObject data;
	private final List<JSONObject> replies = Collections.synchronizedList(new ArrayList<>());

	/** An answer other than 200, with its message. */
	@SuppressWarnings("serial")
	private static final class Fail extends Exception {
		final int status;
		Fail(int status, String msg) { super(msg); this.status = status; }
	}

	/** One month of a loan's plan; amounts in cents. */
	private record Row(LocalDate date, long bj, long lx, long ye) {
		String ym() { return date.format(YM); }
	}

	private FundCentreServer(HttpServer http, JSONObject data) {
		this.http = http;
		this.data = data;
		pool = Executors.newCachedThreadPool();
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts on 127.0.0.1 at the port (0: any free one). */
	public static FundCentreServer start(int port) throws IOException {
		try (InputStream in = FundCentreServer.class.getResourceAsStream("data.json")) {
			if (in == null)
				throw new IOException("data.json is not on the class path beside FundCentreServer");
			JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			InetSocketAddress at = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
			return new FundCentreServer(HttpServer.create(at, 0), data);
		} catch (JSONException e) {
			throw new IOException("data.json: " + e.getMessage(), e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** The feedback posts kept so far (username, email, mobile, content, time), oldest first. */
	public List<JSONObject> replies() {
		return List.copyOf(replies);
	}

	public static void main(String[] args) throws IOException {
		FundCentreServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("http://localhost:" + server.port() + "/");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> f = form(ex);
			String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
			if (path.startsWith("/api/update/"))
				sendFile(ex, path.substring("/api/update/".length()));
			else
				send(ex, 200, JSON, route(path, f).toString().getBytes(StandardCharsets.UTF_8));
		} catch (Fail e) {
			send(ex, e.status, JSON, error(e.getMessage()));
		} catch (JSONException | RuntimeException e) {
			send(ex, 400, JSON, error("请求有误: " + e.getMessage()));
		} finally {
			ex.close();
		}
	}

	private Object route(String path, Map<String, String> f) throws JSONException, Fail {
		switch (path) {
			case "": return transcode(f.get("jsonbody"));
			case "/api/gjj/login": return login(f.get("username"), f.get("password"));
			case "/api/gjj/logout": return new JSONObject().put("code", "1");
			case "/api/update": return new JSONObject().put("dataset",
					new JSONObject().put("rows", new JSONArray().put(data.getJSONObject("update"))));
			case "/api/gjj/yll": return yll(f.get("jkqx"));
			case "/api/gjj/yhje": return yhje(f);
			case "/api/gjj/dkss": return dkss(f.getOrDefault("ic_xml", ""));
			case "/api/gjj/replyplan": return replyPlan(find("loans", "hkzh", f.get("hkzh")));
			case "/api/gjj/reply": return reply(f);
			case "/api/gjj/branch": return data.getJSONArray("branches");
			case "/api/meeting/sqmx": return meetings(f.get("userid"));
			case "/api/msg": return new JSONArray(sorted("messages", "DATE", null));
			default: throw new Fail(404, "没有这个接口: " + path);
		}
	}

	// ---- transcode calls: POST / with jsonbody = {array:[{k:'v'},…],transcode:'…',appid:'…'}

	private JSONObject transcode(String body) throws JSONException, Fail {
		if (body == null)
			throw new Fail(400, "缺少 jsonbody");
		JSONObject req = new JSONObject(body);
		Map<String, String> p = new HashMap<>();
		JSONArray array = req.optJSONArray("array");
		for (JSONObject o : array == null ? List.<JSONObject>of() : objects(array))
			for (Iterator<String> k = o.keys(); k.hasNext();) {
				String key = k.next();
				p.put(key, o.optString(key));
			}
		JSONObject person = find("people", "grzh", p.get("grzh"));
		JSONArray list = new JSONArray();
		switch (req.optString("transcode")) {
			case "020101":
				if (person != null)
					list.put(account(person));
				break;
			case "020102":
				for (JSONObject r : person == null ? List.<JSONObject>of() : ledger(person))
					if (inRange(r.getString("qrrq"), p.getOrDefault("start", "0"), p.getOrDefault("end", "9")))
						list.put(r);
				break;
			case "020104":
				for (JSONObject loan : objects(data.getJSONArray("loans")))
					if (loan.getString("grzh").equals(p.get("grzh")))
						list.put(loanInfo(loan));
				break;
			case "020105": // the app sends the loan's hkzh under the key dkzh
				JSONObject loan = find("loans", "hkzh", p.get("dkzh"));
				list = repayments(loan != null ? loan : find("loans", "dkzh", p.get("dkzh")),
						p.getOrDefault("kshkrq", "0"), p.getOrDefault("jshkrq", "9"));
				break;
			case "020401":
				for (JSONObject n : sorted("news", "lrrq", "dm"))
					list.put(pick(n, "dm", "bt", "lrrq"));
				break;
			case "020402":
				JSONObject item = find("news", "dm", p.get("dm"));
				if (item != null)
					list.put(pick(item, "dm", "bt", "nr", "lrrq"));
				break;
			default:
				throw new Fail(400, "未知交易码: " + req.optString("transcode"));
		}
		return new JSONObject().put("accInfoList", list);
	}

	/** A person with yjce (unit and person each pay grjcjs × dwbl %), balance and jzny from the ledger. */
	private static JSONObject account(JSONObject p) throws JSONException {
		JSONObject o = pick(p, "dwzh", "dwmc", "grzh", "xingming", "zjhm", "lxdh", "sjhm", "lxdz", "dwbl", "grzhztmc");
		double base = p.getDouble("grjcjs");
		String balance = yuan(cents(p.getDouble("qcye"))), jzny = "";
		for (JSONObject r : ledger(p)) {
			balance = r.getString("grzhye");
			jzny = r.getString("jzny").compareTo(jzny) > 0 ? r.getString("jzny") : jzny;
		}
		return o.put("grjcjs", yuan(cents(base))).put("yjce", yuan(cents(base * p.getDouble("dwbl") / 100 * 2)))
				.put("grzhye", balance).put("jzny", jzny);
	}

	/** A person's deposits (kept in date order) with the running balance from the opening balance qcye. */
	private static List<JSONObject> ledger(JSONObject p) throws JSONException {
		List<JSONObject> rows = new ArrayList<>();
		long balance = cents(p.getDouble("qcye"));
		for (JSONObject r : objects(p.getJSONArray("deposits"))) {
			long sr = cents(r.optDouble("sr", 0)), zc = cents(r.optDouble("zc", 0)), lx = cents(r.optDouble("lx", 0));
			balance += sr - zc + lx;
			rows.add(new JSONObject().put("qrrq", r.getString("qrrq")).put("cllxmc", r.getString("cllxmc"))
					.put("jzny", r.optString("jzny")).put("sr", yuan(sr)).put("zc", yuan(zc)).put("lx", yuan(lx))
					.put("grzhye", yuan(balance)).put("dwmc", p.getString("dwmc")));
		}
		return rows;
	}

	/** A loan as 020104 lists it: dkye after the last repaid month (paidTo), yhje of the next month due. */
	private static JSONObject loanInfo(JSONObject loan) throws JSONException {
		long dkye = cents(loan.getDouble("jkje")), yhje = 0;
		for (Row r : plan(loan)) {
			if (r.ym().compareTo(loan.getString("paidTo")) > 0) {
				yhje = r.bj + r.lx;
				break;
			}
			dkye = r.ye;
		}
		return pick(loan, "dkzh", "hkzh", "sqbh", "fdrq", "htstatus", "jkqx", "dklv", "hkfs", "grzh", "xm")
				.put("jkje", yuan(cents(loan.getDouble("jkje")))).put("yhje", yuan(yhje)).put("dkye", yuan(dkye));
	}

	/**
	 * The plan's rows up to the loan's paidTo month, repaid on the planned day or, for a month in
	 * "late", that many days after with the penalty fx = (bj + lx) × days × fxrate; those whose
	 * hkrq lies in [from, to], after element 0 holding their sums.
	 */
	private JSONArray repayments(JSONObject loan, String from, String to) throws JSONException {
		List<JSONObject> rows = new ArrayList<>();
		long bj = 0, lx = 0, fx = 0;
		for (Row r : loan == null ? List.<Row>of() : plan(loan)) {
			if (r.ym().compareTo(loan.getString("paidTo")) > 0)
				break;
			int late = loan.has("late") ? loan.getJSONObject("late").optInt(r.ym()) : 0;
			String hkrq = r.date.plusDays(late).toString();
			long penalty = Math.round((r.bj + r.lx) * late * data.optDouble("fxrate", 0.0005));
			if (!inRange(hkrq, from, to))
				continue;
			bj += r.bj;
			lx += r.lx;
			fx += penalty;
			rows.add(new JSONObject().put("hkrq", hkrq).put("hklx", late > 0 ? "逾期还款" : "正常还款")
					.put("bj", yuan(r.bj)).put("lx", yuan(r.lx)).put("fx", yuan(penalty))
					.put("hj", yuan(r.bj + r.lx + penalty)).put("bjye", yuan(r.ye)));
		}
		rows.add(0, new JSONObject().put("bj", yuan(bj)).put("lx", yuan(lx)).put("fx", yuan(fx)).put("hj", yuan(bj + lx + fx)));
		return new JSONArray(rows);
	}

	/**
	 * A loan's plan, one row a month from the month after fdrq, for jkqx years at dklv % a year:
	 * "等额本金" repays jkje / n a month, otherwise (等额本息) the equal payment
	 * P·r·(1+r)^n / ((1+r)^n − 1) less the month's interest; the last month clears the balance.
	 */
	private static List<Row> plan(JSONObject loan) throws JSONException {
		long balance = cents(loan.getDouble("jkje"));
		int n = loan.getInt("jkqx") * 12;
		double r = loan.getDouble("dklv") / 100 / 12;
		double payment = r == 0 ? balance / (double) n : balance * r * Math.pow(1 + r, n) / (Math.pow(1 + r, n) - 1);
		long principal = Math.round(balance / (double) n);
		boolean equalPrincipal = "等额本金".equals(loan.getString("hkfs"));
		LocalDate fdrq = LocalDate.parse(loan.getString("fdrq"));
		List<Row> rows = new ArrayList<>();
		for (int k = 1; k <= n; k++) {
			long lx = Math.round(balance * r);
			long bj = k == n ? balance : Math.min(balance, equalPrincipal ? principal : Math.round(payment) - lx);
			balance -= bj;
			rows.add(new Row(fdrq.plusMonths(k), bj, lx, balance));
		}
		return rows;
	}

	// ---- paths under api/

	private JSONObject login(String username, String password) throws JSONException {
		for (JSONObject p : objects(data.getJSONArray("people")))
			if ((p.getString("grzh").equals(username) || p.getString("zjhm").equals(username))
					&& p.getString("password").equals(password))
				return new JSONObject().put("code", "1").put("grzh", p.getString("grzh")).put("userid", p.getString("userid"));
		return new JSONObject().put("code", "0").put("msg", "账号或密码错误");
	}

	/** The monthly rate in ‰ (annual % × 10 / 12) of the first tier in "rates" whose maxMonths covers jkqx. */
	private JSONObject yll(String jkqx) throws JSONException {
		double months = number(jkqx);
		List<JSONObject> tiers = objects(data.getJSONArray("rates"));
		JSONObject tier = tiers.stream().filter(t -> months <= t.optInt("maxMonths")).findFirst()
				.orElse(tiers.get(tiers.size() - 1));
		return new JSONObject().put("yll", String.format(Locale.ROOT, "%.6f", tier.getDouble("rate") * 10 / 12));
	}

	/** yhbj = P / n; yhje: for "04" the first month's P / n + P·r, else the equal payment. Bad numbers: zeros. */
	private static JSONObject yhje(Map<String, String> f) throws JSONException {
		double p = number(f.get("jkje")), r = number(f.get("yll")), n = Math.floor(number(f.get("jkys")));
		double yhbj = 0, yhje = 0;
		if (p > 0 && n > 0 && r >= 0) {
			yhbj = p / n;
			if ("04".equals(f.get("hkfs")))
				yhje = yhbj + p * r;
			else
				yhje = r == 0 ? yhbj : p * r * Math.pow(1 + r, n) / (Math.pow(1 + r, n) - 1);
		}
		return new JSONObject().put("yhbj", String.format(Locale.ROOT, "%.4f", yhbj))
				.put("yhje", String.format(Locale.ROOT, "%.4f", yhje));
	}

	/**
	 * Loan estimate by the settings "dkss" in the data:
	 * je = min(fj × ratio[zflx], cap); with a spouse (polxjc 1) the cap rises by the spouse's
	 * capacity poyje × spouseMultiple, up to coupleCap. qx = maxYears, with a spouse
	 * min(maxYears, max(1, ponl − this year)). Unless fj > 0 and zflx is a key of ratio: {je:0, qx:0}.
	 */
	private JSONObject dkss(String xml) throws JSONException {
		JSONObject rule = data.getJSONObject("dkss");
		double fj = number(tag(xml, "fj")), ratio = rule.getJSONObject("ratio").optDouble(tag(xml, "zflx"), 0);
		double cap = rule.getDouble("cap");
		int qx = rule.getInt("maxYears");
		if ("1".equals(tag(xml, "polxjc"))) {
			double ponl = number(tag(xml, "ponl")), poyje = number(tag(xml, "poyje"));
			cap = Math.min(rule.getDouble("coupleCap"), cap + poyje * rule.getDouble("spouseMultiple"));
			qx = (int) Math.min(qx, Math.max(1, ponl - LocalDate.now().getYear()));
		}
		if (fj <= 0 || ratio <= 0)
			return new JSONObject().put("je", 0).put("qx", 0);
		return new JSONObject().put("je", Math.round(Math.min(fj * ratio, cap) * 100) / 100.0).put("qx", qx);
	}

	/** The plan of a loan: {YM, RQ, YLL (monthly ‰), BJ, LX, YE}; no loan: []. */
	private static JSONArray replyPlan(JSONObject loan) throws JSONException {
		JSONArray out = new JSONArray();
		String yll = loan == null ? "" : String.format(Locale.ROOT, "%.6f", loan.getDouble("dklv") * 10 / 12);
		for (Row r : loan == null ? List.<Row>of() : plan(loan))
			out.put(new JSONObject().put("YM", r.ym()).put("RQ", r.date.toString()).put("YLL", yll)
					.put("BJ", yuan(r.bj)).put("LX", yuan(r.lx)).put("YE", yuan(r.ye)));
		return out;
	}

	private JSONArray reply(Map<String, String> f) throws JSONException {
		JSONObject kept = new JSONObject();
		for (String k : new String[] {"username", "email", "mobile", "content"})
			kept.put(k, f.getOrDefault(k, ""));
		replies.add(kept.put("time", LocalDateTime.now().withNano(0).toString()));
		return new JSONArray().put(new JSONObject().put("code", "1"));
	}

	private JSONObject meetings(String userid) throws JSONException {
		JSONArray rows = new JSONArray();
		for (JSONObject m : objects(data.getJSONArray("meetings")))
			if (m.getString("USERID").equals(userid))
				rows.put(pick(m, "HYSNAME", "STARTTIME", "ENDTIME", "STATUS", "ZYNM", "ID"));
		return new JSONObject().put("dataset", new JSONObject().put("rows", rows));
	}

	/** A file from beside this class, such as the update package. */
	private void sendFile(HttpExchange ex, String name) throws IOException, Fail {
		try (InputStream in = FundCentreServer.class.getResourceAsStream(name)) {
			if (in == null)
				throw new Fail(404, "没有这个文件: " + name);
			send(ex, 200, "application/vnd.android.package-archive", in.readAllBytes());
		}
	}

	// ---- helpers

	private static List<JSONObject> objects(JSONArray array) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++)
			list.add(array.getJSONObject(i));
		return list;
	}

	private JSONObject find(String list, String key, String value) throws JSONException {
		for (JSONObject o : objects(data.getJSONArray(list)))
			if (o.optString(key).equals(value))
				return o;
		return null;
	}

	/** A copy holding only the keys named (a JSON null stays null). */
	private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
		JSONObject o = new JSONObject();
		for (String k : keys)
			o.put(k, from.opt(k));
		return o;
	}

	/** A list of the data, newest first by key, then by the number in tie (if any), largest first. */
	private List<JSONObject> sorted(String list, String key, String tie) throws JSONException {
		List<JSONObject> items = objects(data.getJSONArray(list));
		items.sort((a, b) -> {
			int c = b.optString(key).compareTo(a.optString(key));
			return c != 0 || tie == null ? c : Long.compare(b.optLong(tie), a.optLong(tie));
		});
		return items;
	}

	/** Whether a date (yyyy-MM-dd or yyyyMMdd) lies in [from, to] (yyyyMMdd). */
	private static boolean inRange(String date, String from, String to) {
		String d = date.replace("-", "");
		return d.compareTo(from) >= 0 && d.compareTo(to) <= 0;
	}

	/** The text of an element of the form (XML-unescaped), or "". */
	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return !m.find() ? "" : m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&").trim();
	}

	/** The number in s, or -1 when there is none. */
	private static double number(String s) {
		try {
			double d = Double.parseDouble(s.trim());
			return Double.isFinite(d) ? d : -1;
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private static long cents(double yuan) {
		return Math.round(yuan * 100);
	}

	private static String yuan(long cents) {
		return String.format(Locale.ROOT, "%.2f", cents / 100.0);
	}

	private static byte[] error(String msg) {
		return ("{\"code\":\"0\",\"msg\":" + JSONObject.quote(msg) + "}").getBytes(StandardCharsets.UTF_8);
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> f = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String part : new String[] {ex.getRequestURI().getRawQuery(), body})
			for (String pair : part == null || part.isEmpty() ? new String[0] : part.split("&")) {
				int eq = pair.indexOf('=');
				f.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return f;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
	}
}
