// Stand-in for the maker's native library behind StormApiBase.calculateHash and calculateHmac,
// which cannot be had here: a Robolectric shadow that computes a real SHA-256 digest and a real
// HMAC-SHA256 of the inputs, as lowercase hex.
package stubs;

import com.belratix.base.StormApiBase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@Implements(StormApiBase.class)
public class ShadowStormApiBase {

    @Implementation
    protected static String calculateHash(String st, String method, String parameters, String context) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return hex(digest.digest((st + "\n" + method + "\n" + parameters + "\n" + context).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static String calculateHmac(String uid, String authToken) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(authToken.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(uid.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
