/*
 * Signs a sample pattern with a freshly generated RSA key pair, then checks that
 * verifySignatureAuthenticityWithPublicKey accepts only the signed message under that key.
 */
package selvinia.SELVINIAConst;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

public class OUNPPMAuthenticationClientTest
{

    @Test
    public void signatureVerifiesOnlyForTheSignedMessageUnderAKey() throws Exception
    {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        byte[] message = "10\\.0\\..*".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(message);
        String b64signature = Base64.encodeBase64String(signer.sign());

        // The Base64 of the exact bytes that were signed, with the matching public key, must
        // verify.
        assertTrue(OUNPPMAuthenticationClient.verifySignatureAuthenticityWithPublicKey(Base64.encodeBase64String(message), b64signature, pair.getPublic()));
        // Different message bytes under the same signature must be rejected.
        assertFalse(OUNPPMAuthenticationClient.verifySignatureAuthenticityWithPublicKey(Base64.encodeBase64String("other".getBytes(StandardCharsets.UTF_8)), b64signature, pair.getPublic()));
        // A null key makes initVerify throw, and the catch turns that into false.
        assertFalse(OUNPPMAuthenticationClient.verifySignatureAuthenticityWithPublicKey(Base64.encodeBase64String(message), b64signature, null));
    }
}
