import static org.junit.Assert.assertEquals;

import java.applet.AppletStub;
import java.awt.Window;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class RecorderTest {
    @Rule
    public Timeout timeout = new Timeout(30000);
    ServerSocket server;
    final HashMap<String, String> params = new HashMap<String, String>();
    JButton btnRecorder;
    JButton btnSpeaker;

    // Starts Recorder as its host does, on a page of the test's own server.
    private void start() throws Exception {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        final URL page = new URL("http://localhost:" + server.getLocalPort() + "/recorder.jnlp");
        Recorder recorder = new Recorder();
        recorder.setStub((AppletStub) Proxy.newProxyInstance(null, new Class[] { AppletStub.class }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                return args == null ? page : params.get(args[0]); // getDocumentBase or getParameter
            }
        }));
        recorder.init();
        btnRecorder = (JButton) recorder.getComponent(0);
        btnSpeaker = (JButton) recorder.getComponent(1);
    }

    // Starts an upload and reads the request's first lines.
    private DataInputStream upload(String... lines) throws Exception {
        params.put("RecURL", "/upload");
        params.put("BufByteSize", "800");
        start();
        btnRecorder.doClick();
        assertEquals("<html>Stop to upload</html>", btnRecorder.getText());
        DataInputStream in = new DataInputStream(server.accept().getInputStream());
        for (String line : lines) {
            assertEquals(line, in.readLine());
        }
        return in;
    }

    @Test
    public void startShowsBothButtons() throws Exception {
        start();
        assertEquals("<html>Upload Client Audio</html>", btnRecorder.getText());
        assertEquals("<html>Disable Server Audio</html>", btnSpeaker.getText());
    }

    @Test
    public void muteClicksSendOneThenZero() throws Exception {
        start();
        for (String value : new String[] { "1", "0" }) {
            Thread click = new Thread() {
                public void run() {
                    btnSpeaker.doClick();
                }
            };
            click.start();
            Socket socket = server.accept();
            assertEquals("GET /server.command?command=enable_mute&value=" + value + " HTTP/1.1",
                    new DataInputStream(socket.getInputStream()).readLine());
            socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
            socket.close();
            click.join();
            assertEquals(value.equals("1") ? "<html>Enable Server Audio</html>" : "<html>Disable Server Audio</html>",
                    btnSpeaker.getText());
        }
    }

    @Test
    public void uploadStreamsTheInputUntilStopped() throws Exception {
        byte[] input = "samples from a microphone.".getBytes();
        File file = File.createTempFile("microphone", ".raw");
        file.deleteOnExit();
        new FileOutputStream(file).write(input);
        System.setProperty("microphone", file.getPath());
        DataInputStream in = upload("POST /upload HTTP/1.1", "Host: localhost", "Content-Type: audio/wav", "");
        byte[] body = new byte[input.length];
        in.readFully(body);
        assertEquals(new String(input), new String(body));
        btnRecorder.doClick();
        assertEquals("<html>Upload Client Audio</html>", btnRecorder.getText());
        while (in.read() >= 0);
    }

    // The server closes the connection after the headers.
    @Test
    public void networkErrorStopsAndShowsDialog() throws Exception {
        params.put("ContentLength", "8");
        upload("POST /upload HTTP/1.1", "Host: localhost", "Content-Type: audio/wav", "Content-Length: 8", "").close();
        JDialog dialog = null;
        while (dialog == null) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) dialog = (JDialog) window;
            }
        }
        assertEquals("Network error! Please try to reconnect later.",
                ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage());
        assertEquals("<html>Upload Client Audio</html>", btnRecorder.getText());
        dialog.dispose();
    }
}
