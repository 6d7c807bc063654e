/*
 * Makes a JUnit runner that swaps the test class for the copy loaded by the MIDlet's class loader
 * before BlockJUnit4ClassRunner inspects it. reload starts MicroEmulator's Headless host on its
 * own thread with in-memory record stores, then polls for up to 30 seconds until a MIDlet is
 * current. It then adds the test classes' location to that MIDlet's loader and excludes every
 * class in JUnit's jar from the loader's preprocessing.
 */
package unnamed;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

/**
 * Starts the real MIDlet in MicroEmulator's headless host (one game per test JVM) and runs the
 * test class inside the MIDlet's own class loader, so the test reads and drives the very game
 * objects the host runs; the host's loader is the one that serves the game its resources.
 */
public class InEmulator extends BlockJUnit4ClassRunner {
	public InEmulator(Class<?> test) throws InitializationError {
		super(reload(test));
	}

	private static Class<?> reload(Class<?> test) throws InitializationError {
		try {
			Thread host = new Thread() {
				public void run() {
					org.microemu.app.Headless.main(new String[] { "--rms", "memory", "game.MainMIDlet" });
				}
			};
			// As a daemon, the host thread does not keep the JVM alive after the tests end.
			host.setDaemon(true);
			host.start();
			long end = System.currentTimeMillis() + 30000;
			while (org.microemu.MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			// If no MIDlet appeared within 30 seconds, getCurrentMIDlet gives null here. The
			// resulting exception is caught below and becomes an InitializationError.
			MIDletClassLoader midletLoader = (MIDletClassLoader) org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
			midletLoader.addURL(test.getProtectionDomain().getCodeSource().getLocation());
			// JUnit's own classes must stay the runner's, or it finds no @Test methods.
			ZipFile junit = new ZipFile(new File(Test.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
			for (Enumeration<? extends ZipEntry> e = junit.entries(); e.hasMoreElements();) {
				String name = e.nextElement().getName();
				if (name.endsWith(".class")) {
					// Dropping the six characters of ".class" and swapping slashes for dots gives
					// the binary name; for example, org/junit/Test.class becomes org.junit.Test.
					midletLoader.disableClassPreporcessing(name.substring(0, name.length() - 6).replace('/', '.'));
				}
			}
			junit.close();
			return midletLoader.loadClass(test.getName());
		} catch (Exception e) {
			throw new InitializationError(e);
		}
	}
}
