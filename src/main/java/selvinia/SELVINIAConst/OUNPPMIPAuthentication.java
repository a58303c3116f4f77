/*
 * Client-side licence checks that decide whether this application may keep running. A
 * server-signed list of IP patterns is verified and matched against the machine's public address.
 * On a match, the socket dialogue with the server sends the pattern and the user name and may
 * receive a signed offline certificate, which is stored for later runs. When neither check passes,
 * the program exits. KeepAlive then answers server pings, and ConnectionLostPopup nags until the
 * authenticated flag turns true.
 */
package selvinia.SELVINIAConst;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import selvinia.SELVINIAApp;

import org.apache.commons.codec.binary.Base64;

public class OUNPPMIPAuthentication
{

    public static boolean FirstConnection = false;

    /**
     * Read by KeepAlive, which answers "dead" and stops once this is false; isValidIPAddress
     * clears it when the server refuses a licence.
     */
    public static boolean keepalive = true;

    /**
     * Set when the server reports that no licence is free, just before the main frame is asked to
     * close.
     */
    public static boolean clientSocketExited = false;

    /**
     * Polled by ConnectionLostPopup; its dialog loop ends only once this becomes true.
     */
    public static boolean authenticated = false;

    /**
     * Shared parser for the certificate's "expiry" field: day, short US month name, year, a
     * literal @, then hours:minutes:seconds:millis and the zone name.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM y '@' HH:mm:ss:SSS zzz", Locale.US);

    public static final String offlineCertificateFile = "./keys/certificate.offline";

    public static final String offlineSignatureFile = "./keys/signature.offline";

    /**
     * Both must be set through the setters below before decodeAndValidate runs, since it verifies
     * exactly these two values.
     */
    private static String IPListDataBase64, IPListSignatureBase64;

    public static void setIPListDataBase64(String IPListDataBase64in)
    {
        IPListDataBase64 = IPListDataBase64in;
    }

    public static void setIPListSignatureBase64(String IPListSignatureBase64in)
    {
        IPListSignatureBase64 = IPListSignatureBase64in;
    }

    /**
     * Files are overwritten, not appended, and only when the signature checks out against the
     * server key, so unsigned data never reaches disk.
     */
    public static void storeOfflineCertificate(String b64messageBytes, String b64messageSignature)
    {
        try
        {
            if (OUNPPMAuthenticationClient.verifySignatureAuthenticityWithPublicKey(
                    b64messageBytes, b64messageSignature, OUNPPMAuthenticationClient.getServerPublicKey()))
            {
                // The certificate is written before the signature; an IOException between the two
                // is only logged.
                Writer certificateWriter = new FileWriter(offlineCertificateFile, false);
                certificateWriter.write(b64messageBytes);
                certificateWriter.close();
                Writer signatureWriter = new FileWriter(offlineSignatureFile, false);
                signatureWriter.write(b64messageSignature);
                signatureWriter.close();
            }
        } catch (IOException ex)
        {
            Logger.getLogger(OUNPPMIPAuthentication.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns true only for a certificate whose signature verifies, whose user_name equals the
     * current JVM user and whose expiry lies strictly in the future.
     */
    public static boolean isOfflineCertificateValid()
    {
        try
        {
            String b64messageBytes = "";
            String b64messageSignature = "";
            File certificateFile = new File(offlineCertificateFile);
            // Only the first line of each file is used; a missing or empty file leaves its string
            // empty and the signature check decides.
            if (certificateFile.exists() && certificateFile.isFile())
            {
                Scanner sc = new Scanner(certificateFile);
                if (sc.hasNextLine())
                {
                    b64messageBytes = sc.nextLine();
                }
                sc.close();
            }
            File signatureFile = new File(offlineSignatureFile);
            if (signatureFile.exists() && signatureFile.isFile())
            {
                Scanner sc = new Scanner(signatureFile);
                if (sc.hasNextLine())
                {
                    b64messageSignature = sc.nextLine();
                }
                sc.close();
            }
            //Verify Signature Authenticity
            //Extract expiry date
            //Check if current date is already past expiry
            if (!OUNPPMAuthenticationClient.verifySignatureAuthenticityWithPublicKey(
                    b64messageBytes, b64messageSignature, OUNPPMAuthenticationClient.getServerPublicKey()))
            {
                return false;
            }
            // The signed payload is Base64 text of a UTF-8 JSON object carrying at least user_name
            // and expiry.
            byte[] messageBytes = Base64.decodeBase64(b64messageBytes);//Get signed data
            String message = new String(messageBytes, "UTF8");
            JsonObject json = JsonParser.parseString(message).getAsJsonObject();
            String user_name = System.getProperty("user.name");
            String stored_user_name = json.get("user_name").getAsString();
            Date stored_date = DATE_FORMAT.parse(json.get("expiry").getAsString());
            if (!stored_user_name.equals(user_name))
            {
                return false;
            } else if (!stored_date.after(new Date()))
            {
                return false;
            } else
            {
                return true;
            }
        } catch (IOException ex)
        {
            Logger.getLogger(OUNPPMIPAuthentication.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        } catch (ParseException ex)
        {
            Logger.getLogger(OUNPPMIPAuthentication.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * The in and out streams are passed through to isValidIPAddress for the socket dialogue.
     */
    public static void decodeAndValidate(BufferedReader in, BufferedWriter out)
    {
        //Base64 decodes the message and gets the IP addr to be matched with the systems
        String validIPs = null;
        boolean verified = false;

        if (OUNPPMAuthenticationClient.verifySignatureAuthenticityWithPublicKey(
                IPListDataBase64, IPListSignatureBase64, OUNPPMAuthenticationClient.getServerPublicKey()))
        {
            byte[] IPListBytes = Base64.decodeBase64(IPListDataBase64);
            try
            {
                validIPs = new String(IPListBytes, "UTF8");
                verified = isValidIPAddress(validIPs, in, out);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        } else
        {
            System.out.println("Failed to verify signature on IPList");
        }

        // The offline certificate is a fallback: it is consulted only when the online IP check did
        // not succeed, and failing both ends the process.
        if (!verified && !isOfflineCertificateValid())
        {
            System.out.println("User could not verified. Terminating...");
            JOptionPane.showMessageDialog(null, "Please insert USB Dongle");
            System.exit(0);
        }
    }

    /**
     * Loops only when the serial number is -2, the case in which needAsyncHardwareDonglePoller
     * returns false.
     */
    public static void KeepAlive(BufferedReader in, BufferedWriter out)
    {
        boolean temp = (SELVINIAConst.getSerialNumber() == -2) ? true : false;
        while (temp)
        {
            String s = null;
            try
            {
                s = in.readLine();
                // Lines other than "ping" are read and ignored.
                if (s.equals("ping"))
                {
                    if (keepalive == false)
                    {
                        out.write("dead" + "\n");
                        // After "dead" is sent the loop ends, so later pings get no answer.
                        temp = false;
                    } else
                    {
                        out.write("pong" + "\n");
                    }
                    out.flush();
                }
            } catch (Exception except)
            {
                // A read or write failure, including a null line at end of stream reaching equals,
                // marks the server as lost.
                OUNPPMAuthenticationClient.ServerFound = false;
                break;//Connection lost: stop answering pings
            }
        }
    }

    /**
     * Returns the public address reported by the lookup service, which defaults to api.ipify.org
     * and can be overridden by the public.ip.url property. If the lookup fails, it returns the
     * text "Cannot Execute Properly", which a numeric IP pattern will not match.
     */
    public static String getIP()
    {
        String systemipaddress = "";
        InetAddress privateIP = null;
        try
        {
            URL url_name = new URL(System.getProperty("public.ip.url", "https://api.ipify.org"));

            BufferedReader sc = new BufferedReader(new InputStreamReader(url_name.openStream()));//Open stream and process website data

            //reads system ipaddress
            systemipaddress = sc.readLine().trim();
        } catch (Exception e)
        {
            systemipaddress = "Cannot Execute Properly";
        }
        System.out.println("Public IP Address: " + systemipaddress + "\n");
        // The local host lookup only serves to stop the application when it fails; the returned
        // value is still the public address.
        try
        {
            privateIP = InetAddress.getLocalHost();
        } catch (Exception e)
        {
            System.out.println("Exception getting local host IP. Terminating...");
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, "Unable to identify local host IP. Terminating...");
            SELVINIAApp.getSELVINIAView().getFrame().dispatchEvent(new WindowEvent(SELVINIAApp.getSELVINIAView().getFrame(), WindowEvent.WINDOW_CLOSING));
            System.exit(0);
        }
        String IP = systemipaddress;
        return IP;
    }

    /**
     * The inverse of the KeepAlive condition: serial number -2 means no dongle polling is needed.
     */
    public static boolean needAsyncHardwareDonglePoller()
    {
        if (SELVINIAConst.getSerialNumber() == -2)
        {
            return false;
        }
        return true;
    }

    public static boolean isValidIPAddress(String reg, BufferedReader in, BufferedWriter out)
    {
        String IP = "";

        Scanner s = new Scanner(reg);

        while (s.hasNextLine())
        {
            IP = s.nextLine();

            //gets the regex to "verify"
            Pattern p = Pattern.compile(IP);
            //returns system IP
            String ip = getIP();

            System.out.println("\n\n\n\nIP is: " + ip);
            if (ip == null)
            {
                return false;
            }
            Matcher m = p.matcher(ip);
            System.out.println("Boolean for IP match: " + m.matches());
            // On a match, the server gets the matched pattern and then the user name, each on its
            // own line, and replies with one line.
            if (m.matches())
            {
                try
                {
                    out.write(IP + "\n");
                    out.flush();
                    String user_name = System.getProperty("user.name");
                    out.write(user_name + "\n");
                    out.flush();
                    String FullCheck = in.readLine();
                    // "true" is followed by two more lines, the Base64 certificate and its
                    // signature. Success returns at once.
                    if (FullCheck.equals("true"))
                    {
                        System.out.println("Processing SendingOfflineCertificate");
                        String b64messageBytes = in.readLine();
                        String b64messageSignature = in.readLine();
                        if (OUNPPMAuthenticationClient.verifySignatureAuthenticityWithPublicKey(
                                b64messageBytes, b64messageSignature, OUNPPMAuthenticationClient.getServerPublicKey()))
                        {
                            storeOfflineCertificate(b64messageBytes, b64messageSignature);
                            return true;
                        }
                        System.out.println("Failed to verify signature on offline certificate");
                        return false;
                    } else if (FullCheck.equals("false"))
                    {
                        JOptionPane.showMessageDialog(null, "No more product licenses to grant. Please try again later or close an instance currently running.");
                        clientSocketExited = true;
                        SELVINIAApp.getSELVINIAView().getFrame().dispatchEvent(new WindowEvent(SELVINIAApp.getSELVINIAView().getFrame(), WindowEvent.WINDOW_CLOSING));
                        keepalive = false;
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Reached when no line matched or no reply granted access, so the server always receives a
        // closing "No Connection" line here.
        try
        {
            out.write("No Connection" + "\n");
            out.flush();
        } catch (Exception e)
        {

        }
        return false;
    }

    /**
     * Blocks its thread with a modal dialog that keeps reappearing: choosing Ok (index 0) or
     * closing the dialog (-1) shows it again, and Exit (index 1) closes the frame and ends the
     * process.
     */
    public static class ConnectionLostPopup implements Runnable
    {

        @Override
        public void run()
        {
            while (authenticated == false)
            {
                String[] options =
                {
                    "Ok", "Exit"
                };
                int selected = JOptionPane.showOptionDialog(null, "Please insert USB dongle", "No USB Dongle detected", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
                if (selected == 1)//Exit
                {
                    SELVINIAApp.getSELVINIAView().getFrame().dispatchEvent(new WindowEvent(SELVINIAApp.getSELVINIAView().getFrame(), WindowEvent.WINDOW_CLOSING));
                    System.exit(0);
                }
            }
        }

    }

    /**
     * The returned thread is not started; the caller must call start() on it.
     */
    public static Thread makeNewPopup()
    {
        ConnectionLostPopup pop = new ConnectionLostPopup();
        Thread t = new Thread(pop);
        return t;
    }
}
