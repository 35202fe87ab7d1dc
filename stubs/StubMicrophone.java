// Stand-in for a microphone, which this machine lacks: a MixerProvider with one mixer whose
// only line is a TargetDataLine. The line gives the bytes of the raw file named by the system
// property "microphone" (signed 16-bit little-endian mono at 8000 Hz), then silence, or only
// silence when no file is named. Reads are paced in real time, as from a real device.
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
    static final Mixer.Info m_mixerInfo = new Mixer.Info("StubMicrophone", "stubs", "Stand-in microphone", "1.0") {};
    private AudioFormat m_format = null;
    private InputStream m_input = null;
    private volatile boolean m_bRunning = false;

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { m_mixerInfo };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != m_mixerInfo) throw new IllegalArgumentException("not this provider's mixer: " + info);
        return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Mixer.class }, this);
    }

    // Answers the mixer's calls and, on a new handler for each line, the line's.
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        String name = method.getName();
        if (name.equals("getMixerInfo")) return m_mixerInfo;
        if (name.equals("isLineSupported")) return ((Line.Info) args[0]).getLineClass() == TargetDataLine.class;
        if (name.equals("getLine")) {
            return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { TargetDataLine.class }, new StubMicrophone());
        }
        if (name.equals("open")) open((AudioFormat) args[0]);
        if (name.equals("start")) m_bRunning = true;
        if (name.equals("stop")) m_bRunning = false;
        if (name.equals("close")) close();
        if (name.equals("read")) return read((byte[]) args[0], (Integer) args[1], (Integer) args[2]);
        return method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? 0 : null;
    }

    // Runs privileged, as the applet that calls open is sandboxed.
    private void open(AudioFormat format) throws Exception {
        m_format = format;
        m_input = AccessController.doPrivileged(new PrivilegedExceptionAction<InputStream>() {
            public InputStream run() throws Exception {
                String file = System.getProperty("microphone");
                return file == null ? null : new FileInputStream(file);
            }
        });
    }

    // Takes as long as the whole frames asked for last, then gives the file's next bytes,
    // padded with silence.
    private int read(byte[] buffer, int offset, int length) throws Exception {
        if (!m_bRunning) return 0;
        int frameSize = m_format.getFrameSize();
        length -= length % frameSize;
        Thread.sleep((long) (1000 * length / (frameSize * m_format.getFrameRate())));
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
