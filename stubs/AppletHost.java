/*
 * Stand-in for the applet's host (a browser's Java plug-in or appletviewer, both gone from current
 * JDKs): creates org.calvovo.upload.Applet, answers its page parameters from name=value arguments,
 * calls init() and shows it in a window with start(); closing the window calls stop() and destroy().
 *
 * Run (under a display, after mvn package):
 *   java -cp "target/dnd-uploader.jar:target/lib/*" stubs/AppletHost.java server_url=http://127.0.0.1:8080 session_id=s1 uid=7
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import org.calvovo.upload.Applet;

public class AppletHost {
    public static void main(String[] args) throws Exception {
        Map<String, String> parameters = new HashMap<>();
        for (String arg : args) {
            int equals = arg.indexOf('=');
            parameters.put(arg.substring(0, equals), arg.substring(equals + 1));
        }
        Applet applet = new Applet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public String getParameter(String name) { return parameters.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        applet.init();
        EventQueue.invokeAndWait(() -> {
            JFrame frame = new JFrame(Applet.programNameLabel);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    applet.stop();
                    applet.destroy();
                }
            });
            frame.add(applet);
            frame.setSize(400, 300);
            frame.setVisible(true);
            applet.start();
        });
    }
}
