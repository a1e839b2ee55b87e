/*
 * Stand-in for the passport (login) server, which is not reachable here: an HTTP server on
 * 127.0.0.1 answering /passport/login, /passport/register and /passport/bind. It holds the private
 * key of the pair whose public key LoginUtils encrypts with, decrypts the data parameter and keeps
 * the accounts: guest ("<id>#device") and Facebook ("<id>#facebook") accounts are made on their
 * first login, named accounts by register, bound emails by bind. Answers are LoginBean JSON: code
 * 0 with uid and token, 40106 when register names an existing account, 40105 for an unknown
 * account or a wrong password.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * Each request's data parameter is Base64-decoded and RSA-decrypted (PKCS#1 padding) into a
 * user-info string, which is logged to requests and then split on & and the first = without
 * URL-decoding; any failure in these steps, such as a missing data parameter or a pair without =,
 * answers code 40100 with HTTP 200. The synchronized answer gives uids counting up from 10001 and
 * a fresh random token on each success. A login whose name or password does not match falls back
 * to an account whose bound email and bind password both match.
 */
public class PassportServer {
    private static final String PRIVATE_KEY = "MIIEvwIBADANBgkqhkiG9w0BAQEFAASCBKkwggSlAgEAAoIBAQCxJYcv/5go4NRuKcyQxQctoi/79vavtqFbJ0zA1smLFAsXQDwc8JzUPgK2Q/9AI3FNM1FJeTENtZDCncgXFiKGYpimTgL2Ri7Y9Xop+PcvPmZerTaFLCD/BCEfmzszzSUpkBtSVnLCz3AVHugfRzJh75CdvciXM3gEDf3e2ZVMv9jKK9dYnn2DK+BPRAB/28cgS5iF2xpz3gyAml8jeq01Z7BAITUVJA3NwEC0tJjA90joygSGv5dYDhB9bkG3paAUSAYxmYitl6mzCfMN7WXLHnPLwkH+ES4cj9+ca8nVxMUBAB3XUFOMMClXiLuXLFHzf7doU8jvKi2JF5AajYWWXtKANMOSpwGOMfEKY0hx/ZnwPTHR+Zwkoms499Fjn0Brk5EiDqeR0VQUdcsBylDfuNwb6wWHdQdi+ebcf/aLIen/RbC4vF5zwA4vVX8wDCmQ42f7gRLiiT+BeMTVc8HXuol1k87wOFDdiOtIuUVH3XIWMHE32nBNDlsYdKuLuN5SJCjXIoOawiGSQf3R0Snfp6lg9V0ZVTI6Skgwnct69OCoxyYIqOyiL+VAdPoeLA4Z3fMUq7B7eftFnJtTNFPMMfoLPqKfe4lwP+lROsMx7tceHf0vbA73wbnKOSguYWBw5U8hsaOBbR6f2bH1etAgKthKlQKmlQxUiuqQp9aH9BTzxoilNr5/cRSCtHKsr7hzZrJp2j2NAR70lWJe6O55ZJREmcgg+F7n3AeIV8VEMbzQtfXLudGvPO5wmpu44rKU9JzKbRv4E7PWw6A4n7r5b78K+Qx6uCgIt/CkldVR/G5wBO+amqNicG1S0qZmSqOTLSnKsFevyFQ+vIFG0bSpl+gSTdjqRd8CojxRHdNGtFE6XKhdbQy2X7UMk0JztWzUi9O75MtoJFyVOy4/XAfOAkkXLMIO+rXtRRktPTWDMG77g3lrzSuwIT6tssBau2DEuFJ/9PrFBaBdIi9Fiedai0DFxyy98CV0Y/kj58PKcdxyG0S2Bb8BLEZfW7lzcJEMLlPylaocImwEVygR22n1vFDMhIDszPuFTDOvjxVeXITFywDXfTFxEyqJaBO45LTcD+yIuX8UjbYds7HfvsDvhK9XYqUc5wP65QSHHP9W8eX4cr/M8JLgoxy62AQAwUUTmApJaudxwiLNXf3pcXvtYtcCGPp3WMUME678K5dKQz5qH0HINZFieKJ4YRm8kS9etjr3fgRIrODgBeCbFcQwHWQa7CEndrd5P90snm2ljFoP4qZ8SMEIaMDqE5o5+xukJRZdjecKI4Xq6qad3OZXs0j9e3D30RZIIXDoUhfRvO/pAZ73OA25tAx53dUhYyQHWJHBrUw89ayg3eREhFzIyYIqB+7Eb/gfslAAFyBtE/w4TCmDpwHjkDVTwNKWYHbzzAzXj2js9bTazNpmyxn1JC5FGIE1BTiA/IzmCDWqLhI2mvDItD21qeygF8VQ2epAGBmWr9Y+FQQ4hzsZCejlXBosaKUidex5TLu45NrUatjQI/hKhSPeGgBoqJaXJxkDwus3ANf4C32ytYfKWQSytpceTB7KOknV7O2F+A==";

    static class Account {
        String uid, password, email, emailPassword;
    }

    private final HttpServer server;
    private final PrivateKey privateKey;
    private final Map<String, Account> accounts = new HashMap<>();
    private int nextUid = 10001;
    /** Each request as action, app id and the decrypted user info. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public PassportServer() throws Exception {
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/passport/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery(), true);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            String userInfo = new String(cipher.doFinal(Base64.getDecoder().decode(query.get("data"))), StandardCharsets.UTF_8);
            String action = exchange.getRequestURI().getPath().substring("/passport/".length());
            requests.add(action + " " + query.get("app") + " " + userInfo);
            answer = answer(action, parse(userInfo, false));
        } catch (Exception e) {
            answer = "{\"code\":40100,\"message\":\"bad request: " + e.getClass().getSimpleName() + "\"}";
        }
        UpdateServer.reply(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized String answer(String action, Map<String, String> info) {
        String username = info.get("username"), password = info.get("password");
        Account account = accounts.get(username);
        if (action.equals("register")) {
            if (account != null) {
                return "{\"code\":40106,\"message\":\"account exists\"}";
            }
            account = newAccount(username);
            account.password = password;
        } else if (username.endsWith("#device") || username.endsWith("#facebook")) {
            if (account == null) {
                account = newAccount(username);
            }
        } else if (account == null || !account.password.equals(password)) {
            account = null;
            for (Account bound : accounts.values()) {
                if (username.equals(bound.email) && bound.emailPassword.equals(password)) {
                    account = bound;
                }
            }
            if (account == null) {
                return "{\"code\":40105,\"message\":\"wrong account or password\"}";
            }
        }
        if (action.equals("bind")) {
            account.email = info.get("email");
            account.emailPassword = password;
        }
        String bind = account.email == null ? "{}" : "{\"email\":{\"auth_id\":\"" + account.email + "\"}}";
        return "{\"code\":0,\"message\":\"ok\",\"data\":{\"uid\":\"" + account.uid + "\",\"token\":\"" + UUID.randomUUID()
                + "\",\"bind\":" + bind + "}}";
    }

    private Account newAccount(String username) {
        Account account = new Account();
        account.uid = String.valueOf(nextUid++);
        accounts.put(username, account);
        return account;
    }

    private static Map<String, String> parse(String text, boolean decode) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String value = pair.substring(eq + 1);
            map.put(pair.substring(0, eq), decode ? URLDecoder.decode(value, "UTF-8") : value);
        }
        return map;
    }
}
