/*
 * An applet with two buttons: one streams microphone audio to the page's own host as the body of a
 * raw HTTP POST, the other turns server-side muting on and off through a GET command. Pressing the
 * record button sets a shared flag and starts a capture thread. The thread opens a socket, writes
 * the POST headers, then copies audio bytes from the line to the socket until the flag is cleared.
 * Pressing the button again clears the flag, then stops and closes the line, which ends the loop.
 * init must run first, since the thread uses the document base URL and the RecURL parameter it
 * stores.
 */
import java.applet.Applet;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JButton;
import javax.swing.JOptionPane;

public class Recorder extends Applet implements ActionListener {
    /**
     * Opened and read by the capture thread, but stopped, closed and set to null by the event
     * handler, so both threads share it.
     */
    TargetDataLine m_targetDataLine;
    AudioFormat m_audioFormat;
    URL m_hURL = null;
    String m_strRecURL = null;
    /**
     * The capture loop runs only while this is true, so setting it to false is how recording ends.
     */
    private boolean m_bAudioRecord = false;
    /**
     * True means server audio is on, so the next press sends enable_mute with value 1.
     */
    private boolean m_bAudioPlay = true;

    private JButton btnRecorder = new JButton("<html>Upload Client Audio</html>");
    private JButton btnSpeaker = new JButton("<html>Disable Server Audio</html>");

    /**
     * Builds a GET URL on the same host and port as the page; for example, enable_mute with 1
     * gives /server.command?command=enable_mute&value=1. The response is only echoed to stdout,
     * and any error is printed rather than thrown.
     */
    private void sendCommand(String cmd, String arg) {
        try {
            String urlString =
                    "http://" + getDocumentBase().getAuthority() +
                    "/server.command" +
                    "?command=" + URLEncoder.encode(cmd) + "&" +
                    "value=" + URLEncoder.encode(arg);
            System.err.println(urlString);
            URLConnection conn = new URL(urlString).openConnection();
            BufferedReader is = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            while ((line = is.readLine()) != null) {
                System.out.println(line);
            }
            is.close();
        } catch (Exception e) {
            System.err.println("url error: "+e);
        }

    } // sendCommand

    public void actionPerformed(ActionEvent e) {

        if (e.getSource() == btnRecorder) {
            // The flag is set before captureAudio because the thread's loop checks it.
            // captureAudio resets it on failure, so the label changes only when capture actually
            // started.
            if (m_bAudioRecord == false) {
                m_bAudioRecord = true;
                captureAudio();
                if (m_bAudioRecord) btnRecorder.setLabel("<html>Stop to upload</html>");
            } else {
                m_bAudioRecord = false;
                // Stopping and closing the line lets a blocked read return, so the capture thread
                // sees the cleared flag and finishes.
                if (m_targetDataLine != null) {
                        m_targetDataLine.stop();
                        m_targetDataLine.close();
                        m_targetDataLine = null;
		}
                btnRecorder.setLabel("<html>Upload Client Audio</html>");
            }
        }
        if (e.getSource() == btnSpeaker) {
            if (m_bAudioPlay == true) {
                m_bAudioPlay = false;
                btnSpeaker.setLabel("<html>Enable Server Audio</html>");
                // Value 1 is sent when server audio is being disabled, and 0 when it is enabled
                // again.
                sendCommand("enable_mute", "1");
            } else {
                m_bAudioPlay = true;
                btnSpeaker.setLabel("<html>Disable Server Audio</html>");
                sendCommand("enable_mute", "0");
            }
        }
    }

    public void init() {
    	setLayout (new FlowLayout());
    	add (btnRecorder);
    	btnRecorder.addActionListener (this);
    	add (btnSpeaker);
    	btnSpeaker.addActionListener (this);
        // The capture thread takes host and port from this URL. RecURL becomes the POST path and
        // is null if the page does not supply it.
        m_hURL = getDocumentBase();
        m_strRecURL = getParameter("RecURL");
    } //init

    private void captureAudio() {
        try {
            m_audioFormat = getAudioFormat();
            DataLine.Info dataLineInfo = new DataLine.Info(TargetDataLine.class, m_audioFormat);
            // This only obtains the line; the capture thread opens and starts it.
            m_targetDataLine = (TargetDataLine) AudioSystem.getLine(dataLineInfo);
            new CaptureThread().start();
        } catch (Exception e) {
            e.printStackTrace();
            m_bAudioRecord = false;
            JOptionPane.showMessageDialog(null, e.getMessage());
        }
    }//captureAudio


    //音频格式参数----------------------------
    private AudioFormat getAudioFormat() {
        // 8000 Hz, 16-bit, mono, signed little-endian PCM comes to 16000 bytes per second.
        float sampleRate = 8000;
        //8000,11025,16000,22050,44100
        int sampleSizeInBits = 16;
        //8,16
        int channels = 1;
        //1,2
        boolean signed = true;
        //true,false
        boolean bigEndian = false;
        //true,false
        return new AudioFormat(sampleRate, sampleSizeInBits, channels, signed, bigEndian);
    } 


    //录音线程------------------------------------
    class CaptureThread extends Thread {
        public void run() {

            Socket sockClient = null;
            DataOutputStream dataClient = null;
            byte tempBuffer[] = null;
            int audio_bytes = 0;
            int length = 0;
            int iPort = m_hURL.getPort();
            // BufByteSize must be present and numeric; for example, 1600 asks for about 100 ms of
            // audio per read at 16000 bytes per second.
            String strBufByteSize = getParameter("BufByteSize");
            tempBuffer = new byte[Integer.parseInt(strBufByteSize)];

            // URL.getPort returns -1 when no port is given, so the HTTP default of 80 is used.
            if (0 > iPort) iPort = 80;

            try {
                sockClient = new Socket(m_hURL.getHost(), iPort);
                dataClient = new DataOutputStream(sockClient.getOutputStream());
            } catch (Exception e) {
                System.err.println("socket error: " + e);
            }

            try {
                dataClient.writeBytes("POST " + m_strRecURL + " HTTP/1.1\r\n");
                dataClient.writeBytes("Host: " + m_hURL.getHost() + "\r\n");
                dataClient.writeBytes("Content-Type: audio/wav\r\n");
                // Content-Length is sent only when the page supplies it; otherwise the body runs
                // until the socket closes.
                if (null != getParameter("ContentLength")) {
                    length = Integer.parseInt(getParameter("ContentLength"));
                    dataClient.writeBytes("Content-Length: " + length + "\r\n");
                }
                dataClient.writeBytes("\r\n");
            } catch (Exception e) {
                System.err.println("I/O problems: " + e);
            }

            try {
                System.err.println("Start capture audio");
                m_targetDataLine.open(m_audioFormat);
                m_targetDataLine.start();
                while (m_bAudioRecord) {
                    // read can return fewer bytes than requested when the line is stopped or
                    // closed, so only the bytes actually read are sent.
                    audio_bytes = m_targetDataLine.read(tempBuffer, 0, tempBuffer.length);
                    if (0 < audio_bytes) {
                        dataClient.write(tempBuffer, 0, audio_bytes);
                    }
                }

                dataClient.close();
                sockClient.close();
                System.err.println("Stop capture audio");
            }
            catch (Exception e) {
            	e.printStackTrace();
                try { sockClient.close(); } catch (Exception x) {}
                // If the flag was already cleared, the error is treated as the normal end of
                // recording and no dialog is shown.
                if (!m_bAudioRecord) return;
                // Otherwise, clicking the button runs the stop branch of actionPerformed, which
                // clears the flag and closes the line before the error dialog appears.
                btnRecorder.doClick();
                JOptionPane.showMessageDialog(null, "Network error! Please try to reconnect later.");
            }
        } //capture thread run

    } //captureThread

} //Recorder
