// Stand-in for the page's server: "java StubServer PORT", on 127.0.0.1, serves the working
// directory's files, prints each /server.command and stores each POST body as upload-N.raw.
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

public class StubServer extends Thread {
    static int m_iUploads = 0;
    Socket m_socket;

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        while (true) {
            StubServer connection = new StubServer();
            connection.m_socket = server.accept();
            connection.start();
        }
    } //main

    public void run() {
        try {
            DataInputStream in = new DataInputStream(m_socket.getInputStream());
            String[] request = in.readLine().split(" ");
            int length = -1;
            String line;
            while ((line = in.readLine()) != null && line.length() > 0) {
                if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
            }
            String status = "200 OK";
            byte[] body = new byte[0];
            if (request[0].equals("POST")) {
                File file = new File("upload-" + upload() + ".raw");
                OutputStream out = new FileOutputStream(file);
                // Without Content-Length the body ends when the client closes the socket.
                byte buffer[] = new byte[4096];
                int total = 0, n = 0;
                while ((length < 0 || total < length)
                        && (n = in.read(buffer, 0, length < 0 ? buffer.length : Math.min(buffer.length, length - total))) > 0) {
                    out.write(buffer, 0, n);
                    total += n;
                }
                out.close();
                System.out.println(request[1] + ": " + file + ", " + total + " bytes");
            } else if (request[1].startsWith("/server.command?")) {
                // command=C&value=V
                String[] query = request[1].split("[?&=]");
                body = (URLDecoder.decode(query[2], "UTF-8") + "=" + URLDecoder.decode(query[4], "UTF-8")).getBytes();
                System.out.println(new String(body));
            } else {
                File file = new File("." + request[1]);
                if (file.isFile()) {
                    body = new byte[(int) file.length()];
                    DataInputStream data = new DataInputStream(new FileInputStream(file));
                    data.readFully(body);
                    data.close();
                } else {
                    status = "404 Not Found";
                }
            }
            OutputStream out = m_socket.getOutputStream();
            out.write(("HTTP/1.0 " + status + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
            if (!request[0].equals("HEAD")) out.write(body);
            m_socket.close();
        } catch (IOException e) {
            System.err.println("connection error: " + e);
        }
    } //run

    private static synchronized int upload() {
        return ++m_iUploads;
    }

} //StubServer
