// Stand-in for the update API that Main asks: an HTTPS server on 127.0.0.1:443 (key store: javax.net.ssl.keyStore)
// answering /legacy/update.php?resource=N with the version given for N. Arguments: N, the version.
import com.sun.net.httpserver.*;
import java.net.InetSocketAddress;
import javax.net.ssl.SSLContext;

public class UpdateApi {
    public static void main(String[] args) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/legacy/update.php", exchange -> {
            boolean known = ("resource=" + args[0]).equals(exchange.getRequestURI().getQuery());
            byte[] body = known ? args[1].getBytes("UTF-8") : new byte[0];
            exchange.sendResponseHeaders(known ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
