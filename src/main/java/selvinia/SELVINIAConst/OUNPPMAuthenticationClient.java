package selvinia.SELVINIAConst;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

public class OUNPPMAuthenticationClient
{

    /**
     * This is shared static state. It is set once the socket opens, and KeepAlive clears it when
     * the stream ends.
     */
    public static boolean ServerFound = false;

    /**
     * This path is relative to the working directory, not to the jar.
     */
    public static final String serverPublicKeyFile = "./keys/server.public";

    /**
     * Opens the connection to the licence server, reads the signed IP list (data line, then
     * signature line) and hands the streams to the IP check and then to the keep-alive loop. With
     * no server, the check runs all the same, so only a valid offline certificate passes it.
     */
    public static void connect()
    {
        BufferedReader in = null;
        BufferedWriter out = null;
        try
        {
            // Host and port come from system properties, with localhost:7000 as the default. If
            // the connection fails, the failure is logged and in and out stay null.
            Socket socket = new Socket(System.getProperty("licence.server.host", "localhost"), Integer.getInteger("licence.server.port", 7000));
            // This is set before any read, so a failed read still counts as a found server.
            ServerFound = true;
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            // The data line must come before the signature line. At end of stream, readLine gives
            // null.
            OUNPPMIPAuthentication.setIPListDataBase64(in.readLine());
            OUNPPMIPAuthentication.setIPListSignatureBase64(in.readLine());
        } catch (IOException ex)
        {
            Logger.getLogger(OUNPPMAuthenticationClient.class.getName()).log(Level.SEVERE, null, ex);
        }
        // These calls also run after a failed connect, with null streams.
        OUNPPMIPAuthentication.decodeAndValidate(in, out);
        OUNPPMIPAuthentication.KeepAlive(in, out);
    }

    /**
     * The licence server's RSA public key: Base64 of its X.509 encoding, on the first line of
     * serverPublicKeyFile. Null when the file is missing or holds no key.
     */
    public static PublicKey getServerPublicKey()
    {
        try (Scanner sc = new Scanner(new File(serverPublicKeyFile)))
        {
            // An empty file makes nextLine throw, and the catch turns that into null.
            byte[] encodedKey = Base64.decodeBase64(sc.nextLine());
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encodedKey));
        } catch (Exception ex)
        {
            Logger.getLogger(OUNPPMAuthenticationClient.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * True only when the decoded signature is a SHA256withRSA signature, under publicKey, of the
     * decoded message. A null key, or a null or garbled message or signature, gives false.
     */
    public static boolean verifySignatureAuthenticityWithPublicKey(String b64messageBytes, String b64messageSignature, PublicKey publicKey)
    {
        try
        {
            // This algorithm must match the one the signer used.
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            signature.update(Base64.decodeBase64(b64messageBytes));
            return signature.verify(Base64.decodeBase64(b64messageSignature));
        } catch (Exception ex)
        {
            Logger.getLogger(OUNPPMAuthenticationClient.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }
}
