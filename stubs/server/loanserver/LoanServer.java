package loanserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the loan server, run on this machine at the app's R.string.server_url. It loads
 * stubs/server/seed.json (customers, loans, the newest app version) and stubs/server/files, and
 * answers each request path (the app's param class without "Param") from that data, changing it
 * as the real server would. Every reply is {"code":…,"message":…} plus the request's body; code 0
 * is success.
 */
public class LoanServer {
    private static final String DIR = "stubs/server/";
    /**
     * The customer's fields for the auth states, by the index that ProcessBizFlow's authType uses.
     */
    private static final String[] STATES = {"certificationStatus", "cardBindStatus", "mobileStatus", "hasElinkman"};
    private static final String[] PROFILE = {"custId", "phoneNo", "token", "usedCredit", STATES[0], STATES[1], STATES[2], STATES[3]};
    private static HttpServer server;
    /**
     * The seed data as requests have changed it.
     */
    public static JSONObject data;
    private static Map<String, byte[]> files;
    private static Map<String, JSONObject> orders;

    /**
     * Starts the server once per run at the url's host and port, and loads the seed.
     */
    public static synchronized void start(String url) throws IOException {
        reset();
        if (server == null) {
            URI uri = URI.create(url);
            server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
            server.createContext("/", LoanServer::handle);
            server.start();
        }
    }

    /**
     * Drops every change and loads the seed again.
     */
    public static synchronized void reset() throws IOException {
        data = JSON.parseObject(new String(Files.readAllBytes(new File(DIR + "seed.json").toPath()), StandardCharsets.UTF_8));
        files = new HashMap<>();
        for (File file : new File(DIR + "files").listFiles()) {
            files.put("files/" + file.getName(), Files.readAllBytes(file.toPath()));
        }
        orders = new HashMap<>();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        synchronized (LoanServer.class) {
            String path = exchange.getRequestURI().getPath().substring(1);
            reply = path.startsWith("files/") ? files.get(path) : JSON.toJSONBytes(answer(path, exchange));
        }
        exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
        if (reply != null) {
            exchange.getResponseBody().write(reply);
        }
        exchange.close();
    }

    private static JSONObject answer(String path, HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.equals("CheckUpdate")) {
            return checkUpdate(JSON.parseObject(new String(body, StandardCharsets.UTF_8)).getString("v"),
                    "http://" + exchange.getRequestHeaders().getFirst("Host") + "/");
        }
        JSONObject customer = null;
        for (Object c : data.getJSONArray("customers")) {
            if (((JSONObject) c).getString("token").equals(exchange.getRequestHeaders().getFirst("token"))) {
                customer = (JSONObject) c;
            }
        }
        if (customer == null) {
            return reply(1001, "登录已失效，请重新登录");
        }
        if (path.equals("upload")) {
            String query = exchange.getRequestURI().getQuery();
            String name = "files/" + UUID.randomUUID() + query.substring(query.lastIndexOf('.'));
            files.put(name, body);
            return reply(0, "上传成功").fluentPut("url", name);
        }
        JSONObject request = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
        switch (path) {
            case "GetCustInfoByToken":
                return profile(customer);
            case "ProcessBizFlow":
                return bizFlow(customer, request);
            case "GetLoanDetail":
                JSONObject loan = loan(customer, request.getString("loanId"));
                return loan == null ? reply(3001, "借款不存在") : reply(0, "成功").fluentPut("body", loan);
            case "SubmitLoan":
                return submitLoan(customer, request.getIntValue("reqMoney"), request.getIntValue("handleFee"));
            case "SubmitCertify":
                customer.put("certification", request);
                customer.put(STATES[0], 1);
                return reply(0, "提交成功");
            case "ModifyCustPassword":
                if (!customer.getString("password").equals(request.getString("oldPassword"))) {
                    return reply(1002, "原密码错误");
                }
                customer.put("password", request.getString("newPassword"));
                customer.put("token", "token-" + UUID.randomUUID());
                return reply(0, "修改成功");
            default:
                return reply(404, "未知的请求");
        }
    }

    private static JSONObject reply(int code, String message) {
        return new JSONObject().fluentPut("code", code).fluentPut("message", message);
    }

    private static JSONObject profile(JSONObject customer) {
        JSONObject body = new JSONObject();
        for (String key : PROFILE) {
            body.put(key, customer.get(key));
        }
        return reply(0, "成功").fluentPut("body", body);
    }

    /**
     * OPEN keeps an import order for the state authType, UPDATE hands it the import's taskId and
     * puts that state in progress (1), DROP removes it; every call answers with the profile.
     */
    private static JSONObject bizFlow(JSONObject customer, JSONObject request) {
        String operate = request.getString("operate");
        String bizNo = request.getString("bizNo");
        if ("OPEN".equals(operate)) {
            orders.put(bizNo, new JSONObject().fluentPut("custId", customer.get("custId"))
                    .fluentPut("authType", request.getIntValue("authType")));
        } else if ("UPDATE".equals(operate) || "DROP".equals(operate)) {
            JSONObject order = orders.remove(bizNo);
            if (order == null || !order.get("custId").equals(customer.get("custId"))) {
                return reply(2001, "订单不存在");
            }
            if ("UPDATE".equals(operate)) {
                if (request.getString("taskId") == null) {
                    return reply(2002, "缺少导入任务号");
                }
                customer.put(STATES[order.getIntValue("authType")], 1);
            }
        }
        return profile(customer);
    }

    private static JSONObject loan(JSONObject customer, String loanId) {
        for (Object l : data.getJSONArray("loans")) {
            JSONObject loan = (JSONObject) l;
            if (loan.getString("loanId").equals(loanId) && loan.get("custId").equals(customer.get("custId"))) {
                return loan;
            }
        }
        return null;
    }

    /**
     * Accepts a loan up to the credit left and books it as under review (0) for the next seven
     * days.
     */
    private static JSONObject submitLoan(JSONObject customer, int reqMoney, int handleFee) {
        int used = customer.getIntValue("usedCredit");
        if (reqMoney <= 0 || reqMoney > customer.getIntValue("credit") - used) {
            return reply(3002, "可用额度不足");
        }
        customer.put("usedCredit", used + reqMoney);
        JSONArray loans = data.getJSONArray("loans");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar time = Calendar.getInstance();
        String now = format.format(time.getTime());
        time.add(Calendar.DAY_OF_MONTH, 6);
        loans.add(new JSONObject().fluentPut("loanId", loans.size() + 1).fluentPut("custId", customer.get("custId"))
                .fluentPut("orderNo", "GB" + System.currentTimeMillis()).fluentPut("reqMoney", reqMoney)
                .fluentPut("handleFee", handleFee).fluentPut("reqTime", now).fluentPut("startTime", now)
                .fluentPut("endTime", format.format(time.getTime())).fluentPut("loanStatus", 0).fluentPut("lateFlag", 0));
        return reply(0, "申请成功");
    }

    /**
     * needUpdate 0 when the app's version is the newest, else 1, or 2 when that version is
     * forced.
     */
    private static JSONObject checkUpdate(String version, String host) {
        JSONObject newest = data.getJSONObject("version");
        String[] mine = version.split("\\.");
        String[] theirs = newest.getString("newest").split("\\.");
        int compare = 0;
        for (int i = 0; i < Math.max(mine.length, theirs.length) && compare == 0; i++) {
            compare = Integer.compare(i < mine.length ? Integer.parseInt(mine[i]) : 0,
                    i < theirs.length ? Integer.parseInt(theirs[i]) : 0);
        }
        JSONObject body = new JSONObject().fluentPut("needUpdate", compare >= 0 ? 0 : newest.getBooleanValue("forced") ? 2 : 1);
        if (compare < 0) {
            body.put("updateUrl", host + "files/" + newest.getString("file"));
            body.put("updateNote", newest.getString("note"));
        }
        return reply(0, "成功").fluentPut("body", body);
    }
}
