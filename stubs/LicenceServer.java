// Stand-in for the licence server, which this machine can't have. It holds no server key, so the
// IP list that it sends never verifies, and it grants no licence: it always refuses.
// Run: java stubs/LicenceServer.java PORT PATTERN...  (listens on loopback, one client at a time)

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

public class LicenceServer
{

    public static void main(String[] args) throws IOException
    {
        String patterns = String.join("\n", Arrays.copyOfRange(args, 1, args.length));
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress()))
        {
            while (true)
            {
                try (Socket client = server.accept())
                {
                    serve(client, patterns);
                } catch (IOException | InterruptedException ex)
                {
                    System.out.println("Client gone: " + ex);
                }
            }
        }
    }

    /**
     * Sends the IP list and an empty signature, refuses every licence request, and after "No
     * Connection" pings every second until the client answers "dead" or is gone.
     */
    private static void serve(Socket client, String patterns) throws IOException, InterruptedException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
        out.write(Base64.getEncoder().encodeToString(patterns.getBytes(StandardCharsets.UTF_8)) + "\n\n");
        out.flush();
        String line;
        while ((line = in.readLine()) != null && !line.equals("No Connection"))
        {
            System.out.println("Licence request: pattern " + line + ", user " + in.readLine());
            out.write("false\n");
            out.flush();
        }
        while (line != null && !line.equals("dead"))
        {
            Thread.sleep(1000);
            out.write("ping\n");
            out.flush();
            line = in.readLine();
            System.out.println("Ping answer: " + line);
        }
        System.out.println("Client gone");
    }
}
