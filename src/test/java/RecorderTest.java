/*
 * Drives Recorder through its two buttons against a loopback ServerSocket that the test answers
 * itself, and checks the button labels, the HTTP requests sent and the dialogs shown on failures.
 * start builds the applet with a proxy AppletStub whose document base points at that socket, so
 * each request from the recorder waits in server.accept until the test reads it. The tests expect
 * audio from StubMicrophone: the system property microphone names its input file, and its static
 * plugged flag is switched off to test a missing line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Test;

public class RecorderTest {
    ServerSocket server;
    /**
     * Read by the stub proxy for getParameter; because Hashtable methods lock the table, holding
     * its monitor blocks any getParameter call.
     */
    final Hashtable<String, String> params = new Hashtable<String, String>();
    JButton btnRecorder;
    JButton btnSpeaker;
    static final String UPLOAD = "<html>Upload Client Audio</html>";

    // Starts Recorder as its host does, on a page of the test's own server.
    private void start() throws Exception {
        params.put("RecURL", "/upload");
        params.put("BufByteSize", "800");
        // Port 0 takes any free port, and the backlog of 5 queues the recorder's connections until
        // the test accepts them.
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        final URL page = new URL("http://localhost:" + server.getLocalPort() + "/recorder.jnlp");
        Recorder recorder = new Recorder();
        // A null loader is the bootstrap loader, which can see the java.applet interface.
        recorder.setStub((AppletStub) Proxy.newProxyInstance(null, new Class[] { AppletStub.class }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                return args == null ? page : params.get(args[0]); // getDocumentBase or getParameter
            }
        }));
        recorder.init();
        // Index 0 must be the record button and index 1 the speaker button, or these casts fail.
        btnRecorder = (JButton) recorder.getComponent(0);
        btnSpeaker = (JButton) recorder.getComponent(1);
    }

    /**
     * doClick runs the listeners on the calling thread, so clicks that wait on the test, such as
     * answering a request or closing a dialog, run on their own thread.
     */
    private Thread click(final JButton button) {
        Thread click = new Thread() {
            public void run() {
                button.doClick();
            }
        };
        click.start();
        return click;
    }

    // Checks the dialog's message, closes it and checks that recording is off.
    private void dialogSays(String message) throws Exception {
        JDialog dialog = null;
        // Polls every 100 ms; if no dialog appears, the test's 30 s timeout ends it.
        while (dialog == null) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) dialog = (JDialog) window;
            }
        }
        // JOptionPane dialogs hold the option pane as the first child of the content pane;
        // startsWith allows detail after the expected text.
        assertTrue(((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage().toString().startsWith(message));
        dialog.dispose();
        assertEquals(UPLOAD, btnRecorder.getText());
    }

    // Starts an upload and reads the request's first lines.
    private DataInputStream upload(String... lines) throws Exception {
        start();
        btnRecorder.doClick();
        assertEquals("<html>Stop to upload</html>", btnRecorder.getText());
        // Accepted only after the click returns, so the listen backlog holds the connection until
        // then.
        DataInputStream in = new DataInputStream(server.accept().getInputStream());
        for (String line : lines) {
            assertEquals(line, in.readLine());
        }
        return in;
    }

    @Test(timeout = 30000)
    public void startShowsBothButtons() throws Exception {
        start();
        assertEquals(UPLOAD, btnRecorder.getText());
        assertEquals("<html>Disable Server Audio</html>", btnSpeaker.getText());
    }

    @Test(timeout = 30000)
    public void muteClicksSendOneThenZero() throws Exception {
        start();
        // First click expects value 1 and an Enable label, the second value 0 and the Disable
        // label back.
        for (String value : new String[] { "1", "0" }) {
            Thread click = click(btnSpeaker);
            Socket socket = server.accept();
            assertEquals("GET /server.command?command=enable_mute&value=" + value + " HTTP/1.1",
                    new DataInputStream(socket.getInputStream()).readLine());
            // A bare status line and blank line end the request, and join then waits for the
            // listener to update the label.
            socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
            socket.close();
            click.join();
            assertEquals(value.equals("1"), btnSpeaker.getText().contains("Enable"));
        }
    }

    @Test(timeout = 30000)
    public void uploadStreamsTheInputUntilStopped() throws Exception {
        // StubMicrophone pads with zero bytes after the file, so only the first input.length bytes
        // of the body are compared.
        byte[] input = "samples from a microphone.".getBytes();
        File file = new File("target/microphone.raw");
        new FileOutputStream(file).write(input);
        System.setProperty("microphone", file.getPath());
        DataInputStream in = upload("POST /upload HTTP/1.1", "Host: localhost", "Content-Type: audio/wav", "");
        byte[] body = new byte[input.length];
        in.readFully(body);
        assertEquals(new String(input), new String(body));
        // Second click stops the upload; the drain loop then reads until the recorder closes the
        // connection.
        btnRecorder.doClick();
        assertEquals(UPLOAD, btnRecorder.getText());
        while (in.read() >= 0);
        // A stop click before the line is open ends the upload with no error.
        synchronized (params) { // holds the capture thread at getParameter
            // With no press delay both clicks run at once: the first starts a capture thread that
            // blocks on params, the second stops it before it continues.
            btnRecorder.doClick(0);
            btnRecorder.doClick(0);
        }
        in = new DataInputStream(server.accept().getInputStream());
        while (in.read() >= 0);
        // Gives the released thread time to act before checking that the label was not left in the
        // recording state.
        Thread.sleep(200);
        assertEquals(UPLOAD, btnRecorder.getText());
    }

    // The server closes the connection after the headers, then takes none; the microphone is
    // unplugged.
    @Test(timeout = 30000)
    public void errorsStopAndShowDialog() throws Exception {
        // Expected back as a Content-Length: 8 header in the request checked next.
        params.put("ContentLength", "8");
        // Closing right after the headers makes the recorder's body write fail.
        upload("POST /upload HTTP/1.1", "Host: localhost", "Content-Type: audio/wav", "Content-Length: 8", "").close();
        dialogSays("Network error!");
        // With the socket closed, the next click cannot connect and gives the same message.
        server.close();
        btnRecorder.doClick();
        dialogSays("Network error!");
        // Unplugged, the stub reports no supported TargetDataLine.
        StubMicrophone.m_bPlugged = false;
        Thread click = click(btnRecorder);
        dialogSays("No line matching");
        click.join();
        // Reset because the field is static and would leak into later tests in the same JVM.
        StubMicrophone.m_bPlugged = true;
        assertEquals(UPLOAD, btnRecorder.getText());
    }
}
