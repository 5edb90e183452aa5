// Stand-in for the framework's TokenUtils: HS256 JSON Web Tokens whose subject is the username,
// signed with the secret that the system property "app.token.secret" gives.
package cronapi;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.Date;

import javax.servlet.http.Cookie;

public class TokenUtils {

    private static final String COOKIE_NAME = "X-AUTH-TOKEN";

    /**
     * Null when there are no cookies or none carries a token.
     */
    public static String getTokenFromCookie(Cookie[] cookies) {
        if (cookies == null) {
            return null;
        }
        for (Cookie cookie : cookies) {
            if (COOKIE_NAME.equals(cookie.getName()) && !cookie.getValue().isBlank()) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /**
     * The subject of a correctly signed token, expired or not; null for a missing, malformed or
     * wrongly signed one.
     */
    public static String getUsernameFromToken(String token) {
        try {
            DecodedJWT jwt = JWT.decode(token);
            Algorithm.HMAC256(System.getProperty("app.token.secret")).verify(jwt);
            return jwt.getSubject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A token without an expiry counts as expired.
     */
    public static boolean isTokenExpired(String token) {
        Date expiresAt = JWT.decode(token).getExpiresAt();
        return expiresAt == null || expiresAt.before(new Date());
    }
}
