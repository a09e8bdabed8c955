/*
 * Stub server standing in for the app's two servers, which can't be reached here: the login service
 * (LoginSer.aspx) and the quotes service (trade/getorder.ashx, trade/ordernew.aspx). The app reaches it
 * through the JVM's proxy setting (http.proxyHost and http.proxyPort), with its URLs unchanged. It reads
 * its data folder on every request: accounts.txt, a line "name,password" per account, and orders.txt, an
 * order a line in the wire format "account|id|contract|direction|price|lots|time", oldest first.
 */
package stub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

public class StubServer extends NanoHTTPD {
    private final File data;

    public StubServer(int port, File data) {
        super("127.0.0.1", port);
        this.data = data;
    }

    /** Serves stubs/data alone until stopped: java stub.StubServer PORT */
    public static void main(String[] args) throws IOException {
        new StubServer(Integer.parseInt(args[0]), new File("stubs/data")).start(SOCKET_READ_TIMEOUT, false);
        System.out.println("stub server on 127.0.0.1:" + args[0]);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        Map<String, List<String>> parameters = session.getParameters();
        try {
            if (uri.endsWith("/LoginSer.aspx")) {
                // a sign-in service: this plain check is all it does
                String account = first(parameters, "name") + "," + first(parameters, "sign");
                return newFixedLengthResponse(lines("accounts.txt").contains(account) ? "True" : "False");
            }
            // appKey is ACCOUNT|TYPE|COUNT: that account's orders, newest first, at most COUNT
            String[] appKey = first(parameters, "appKey").split("\\|");
            List<String> all = lines("orders.txt");
            List<String> orders = new ArrayList<>();
            for (int i = all.size() - 1; i >= 0 && orders.size() < Integer.parseInt(appKey[2]); i--) {
                if (all.get(i).startsWith(appKey[0] + "|")) {
                    orders.add(all.get(i));
                }
            }
            if (uri.endsWith("/trade/getorder.ashx")) {
                String json = new JSONObject().put("data", new JSONArray(orders)).toString();
                return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", json);
            }
            if (uri.endsWith("/trade/ordernew.aspx")) {
                StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h3>")
                        .append(appKey[0]).append("</h3><table>");
                for (String order : orders) {
                    page.append("<tr><td>").append(order.replace("|", "</td><td>")).append("</td></tr>");
                }
                return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8",
                        page.append("</table></body></html>").toString());
            }
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found: " + uri);
    }

    private static String first(Map<String, List<String>> parameters, String name) {
        List<String> values = parameters.get(name);
        return values == null ? null : values.get(0);
    }

    private List<String> lines(String name) throws IOException {
        return Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8);
    }
}
