import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside the game: boots the real MIDlet in MicroEmulator in the test's JVM (one
 * boot per JVM: surefire forks a new JVM for each test class), then loads the test class through the
 * MIDlet's own class loader, so that the test sees the statics of the running game.
 */
public class InGame extends BlockJUnit4ClassRunner {
    /** Names the JAD (app properties) a test class boots with, instead of GloftMAM2.jad. */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Jad {
        /**
         * This is a path relative to the working directory; boot makes it absolute for the
         * emulator.
         */
        String value();
    }

    /**
     * Set by the annotated test class, and kept for later boots in the same JVM, such as restart.
     */
    static String jad = "GloftMAM2.jad";

    public InGame(Class<?> testClass) throws Exception {
        // JUnit runs the copy of the test class that the MIDlet's loader loads, not the runner's
        // own copy.
        super(boot(testClass.getAnnotation(Jad.class)).loadClass(testClass.getName()));
    }

    private static MIDletClassLoader boot(Jad jad) throws Exception {
        if (jad != null) {
            InGame.jad = jad.value();
        }
        return boot();
    }

    /**
     * Starts the MIDlet; a second call starts it again in the same emulator, as after an exit, with a
     * new class loader (fresh statics) and the same RecordStores (kept in files under a user.home of
     * this JVM's own).
     */
    static MIDletClassLoader boot() throws Exception {
        // user.home is moved only once per JVM. The file RecordStores start empty in that
        // directory and stay there across restarts.
        if (System.getProperty("user.home").indexOf("game-home") < 0) {
            System.setProperty("user.home", java.nio.file.Files.createTempDirectory("game-home").toString());
        }
        // The loop waits for a MIDlet other than this one, so a restart does not return the old
        // game.
        final MIDlet previous = MIDletBridge.getCurrentMIDlet();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "file", "--device", "device/device.xml", "GloftMAM2",
                        "--propertiesjad", new File(jad).getAbsolutePath()});
            }
        });
        // As a daemon, the emulator's thread does not keep the JVM alive after the tests end.
        thread.setDaemon(true);
        thread.start();
        long end = System.currentTimeMillis() + 20000;
        // Polls every 50 ms for up to 20 s.
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // Display.getDisplay makes the MIDlet's Display when it has none: called before startApp's own
            // call, it can race it, and the game's canvas then goes to a Display this loop never sees.
            if (midlet != null && midlet != previous && MIDletBridge.getMIDletAccess(midlet).getDisplayAccess() != null
                    && Display.getDisplay(midlet).getCurrent() != null) {
                MIDletClassLoader loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
                // JUnit's own types stay with the test runner's class loader.
                String[] shared = {"org.junit.Test", "org.junit.Before", "org.junit.After", "org.junit.runner.RunWith",
                    "org.junit.FixMethodOrder", "org.junit.runners.MethodSorters", "InGame", "InGame$Jad"};
                // InGame and InGame$Jad are shared too, so @RunWith and @InGame.Jad on the
                // reloaded test class name the types JUnit reads.
                for (int i = 0; i < shared.length; i++) {
                    loader.disableClassPreporcessing(shared[i]);
                }
                return loader;
            }
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /**
     * From now on, notes the game's calls to its host: "platformRequest URL" and "notifyDestroyed" (here, as
     * a test class's own copy of MIDletBridge is not the host's).
     */
    public static Vector hostCalls() {
        // Only calls made after this point are noted. Vector's methods are synchronized: the game
        // adds calls from its own threads while the test reads them.
        final Vector calls = new Vector();
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        // Every call is still passed on to the host. The two names are noted before the call is
        // forwarded.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest")) {
                            calls.add("platformRequest " + args[0]);
                        } else if (method.getName().equals("notifyDestroyed")) {
                            calls.add("notifyDestroyed");
                        }
                        return method.invoke(host, args);
                    }
                }));
        return calls;
    }
}
