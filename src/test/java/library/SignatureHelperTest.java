/*
 * Robolectric tests of SignatureHelper.getAppSignatures, which is expected to hash each package
 * signature with SHA-1, Base64-encode the digest with a trailing newline, and join the results
 * with colons. sign replaces the signatures in the shadow package manager's package info for the
 * app, so each test sets its input before calling the helper.
 */
package library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import app.signature.SignatureHelper;
import java.security.MessageDigest;
import java.util.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignatureHelperTest {
    private static String sha1(String hex) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-1").digest(new Signature(hex).toByteArray());
        // The newline is part of the expected form of each entry, so in the joined result each
        // colon falls right after it.
        return Base64.getEncoder().encodeToString(d) + "\n";
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private void sign(Signature... signatures) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signatures;
    }

    @Test
    public void eachSignatureHashedOnItsOwnAndJoined() throws Exception {
        sign(new Signature("0a0b0c"), new Signature("cafebabe"));
        assertEquals(sha1("0a0b0c") + ":" + sha1("cafebabe"), SignatureHelper.getAppSignatures(app));
    }

    @Test
    public void noSignaturesGiveEmptyString() {
        sign();
        assertEquals("", SignatureHelper.getAppSignatures(app));
        sign((Signature[]) null);
        assertEquals("", SignatureHelper.getAppSignatures(app));
    }
}
