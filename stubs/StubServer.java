// Stand-in for the page's server, which is not to be had here. "java StubServer PORT" listens
// on 127.0.0.1 and, on each connection: serves a file under the working directory to HEAD and
// GET; keeps the value of each /server.command; stores the body of each POST as upload-N.raw.
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class StubServer extends Thread {
    static Map<String, String> m_commands = new HashMap<String, String>();
    static int m_iUploads = 0;
    Socket m_socket;

    StubServer(Socket socket) {
        m_socket = socket;
    }

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        while (true) {
            new StubServer(server.accept()).start();
        }
    } //main

    public void run() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(m_socket.getInputStream()));
            String[] request = in.readLine().split(" ");
            int length = -1;
            String line;
            while ((line = in.readLine()) != null && line.length() > 0) {
                if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
            }
            String status = "200 OK";
            byte[] body = new byte[0];
            if (request[0].equals("POST")) {
                File file;
                synchronized (m_commands) {
                    file = new File("upload-" + (++m_iUploads) + ".raw");
                }
                // Without Content-Length the body ends when the client closes the socket.
                System.out.println(request[1] + ": " + file + ", " + copy(in, new FileOutputStream(file), length) + " bytes");
            } else if (request[1].startsWith("/server.command?")) {
                String command = null;
                String value = null;
                for (String pair : request[1].substring(16).split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    if (nameValue[0].equals("command")) command = URLDecoder.decode(nameValue[1], "UTF-8");
                    if (nameValue[0].equals("value")) value = URLDecoder.decode(nameValue[1], "UTF-8");
                }
                synchronized (m_commands) {
                    m_commands.put(command, value);
                }
                System.out.println(command + "=" + value);
                body = (command + "=" + value + "\n").getBytes();
            } else {
                File file = new File("." + request[1]);
                if (file.isFile()) {
                    body = new byte[(int) file.length()];
                    new DataInputStream(new FileInputStream(file)).readFully(body);
                } else {
                    status = "404 Not Found";
                }
            }
            OutputStream out = m_socket.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes());
            if (!request[0].equals("HEAD")) out.write(body);
            m_socket.close();
        } catch (IOException e) {
            System.err.println("connection error: " + e);
        }
    } //run

    // Copies length bytes, or all until the end of the stream when length is -1.
    private static long copy(DataInputStream in, OutputStream out, int length) throws IOException {
        byte buffer[] = new byte[4096];
        long total = 0;
        int n = 0;
        while ((length < 0 || total < length)
                && (n = in.read(buffer, 0, length < 0 ? buffer.length : (int) Math.min(buffer.length, length - total))) > 0) {
            out.write(buffer, 0, n);
            total += n;
        }
        out.close();
        return total;
    }

} //StubServer
