// Stand-in for a microphone: a mixer whose one TargetDataLine gives the raw file named by the
// system property "microphone", then silence, in real time.
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class StubMicrophone extends MixerProvider implements InvocationHandler {
    static final Mixer.Info m_mixerInfo = new Mixer.Info("StubMicrophone", "", "", "") {};
    private AudioFormat m_format = null;
    private InputStream m_input = null;
    private volatile boolean m_bRunning = false;
    static boolean m_bPlugged = true;

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { m_mixerInfo };
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Mixer.class }, this);
    }

    // Answers the mixer's calls and, on a handler of each line's own, the line's.
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        String name = method.getName();
        if (name.equals("isLineSupported")) return m_bPlugged && ((Line.Info) args[0]).getLineClass() == TargetDataLine.class;
        if (name.equals("getLine")) {
            // Ignores the requested Line.Info and always gives a new TargetDataLine, where a real
            // mixer gives the kind of line asked for.
            return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { TargetDataLine.class }, new StubMicrophone());
        }
        if (name.equals("open")) open((AudioFormat) args[0]);
        if (name.equals("start")) m_bRunning = true;
        if (name.equals("stop")) m_bRunning = false;
        if (name.equals("close")) close();
        if (name.equals("read")) return read((byte[]) args[0], (Integer) args[1], (Integer) args[2]);
        // getFormat gives null here, unlike a real line, which returns the format it was opened
        // with.
        return null;
    }

    // Privileged, as the applet that calls it runs sandboxed.
    private void open(AudioFormat format) throws Exception {
        m_format = format;
        m_input = AccessController.doPrivileged(new PrivilegedExceptionAction<InputStream>() {
            public InputStream run() throws Exception {
                String file = System.getProperty("microphone");
                return file == null ? null : new FileInputStream(file);
            }
        });
    }

    // Takes as long as the whole frames asked for last.
    private int read(byte[] buffer, int offset, int length) throws Exception {
        if (!m_bRunning) return 0;
        length -= length % m_format.getFrameSize();
        Thread.sleep((long) (1000 * length / (m_format.getFrameSize() * m_format.getFrameRate())));
        Arrays.fill(buffer, offset, offset + length, (byte) 0);
        synchronized (this) {
            int got = 0, n = 0;
            while (m_input != null && got < length && (n = m_input.read(buffer, offset + got, length - got)) > 0) {
                got += n;
            }
        }
        return length;
    }

    private synchronized void close() throws Exception {
        m_bRunning = false;
        if (m_input != null) m_input.close();
        m_input = null;
    }

} //StubMicrophone
