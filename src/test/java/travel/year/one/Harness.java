package travel.year.one;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import travel.year.one.entities.Path;
import travel.year.one.entities.PathDetails;
import travel.year.one.entities.PathStats;
import travel.year.one.entities.PathsSections;
import travel.year.one.utils.Settings;
import travel.year.one.utils.StepsStorage;

/**
 * Test helper: starts the backend stand-in (stubs/backend/server.py) once per test JVM on a free
 * port, points the JVM's HTTPS proxy at it and trusts its certificate, so Network.SERVER_ADDRESS
 * reaches it unchanged; waits for the app's background work while running the main looper; reads
 * what a screen shows.
 */
public final class Harness
{
	private static Process server;

	private Harness()
	{
	}

	/**
	 * Starts the backend stand-in if it isn't running, empties the step and Fit histories that
	 * outlive a test, and lets the time pass that goes by on a phone before a first tap.
	 */
	public static synchronized void start() throws Exception
	{
		// Step and Fit histories and failing connections outlive a test, so every test resets them
		// first.
		StepsStorage.getInstance().clear();
		Fitness.HistoryApi.clear();
		GoogleApiClient.failNextConnections(false);
		// The shadow clock moves 40 s forward on every start; tests that advance it again add to
		// this.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(40));
		// The server field is set once and never cleared, so later calls in the same JVM only
		// reset state.
		if (server == null)
		{
			// The port argument 0 asks for a free port. The server prints two lines on stdout: the
			// port, then its certificate's path. Its stderr goes to the test output.
			server = new ProcessBuilder("python3", new File("stubs/backend/server.py").getAbsolutePath(), "0")
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
			// If the server exits before printing, readLine gives null and start fails.
			final String port = out.readLine();
			final KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			// A KeyStore must be loaded before entries can be set; null loads it empty.
			trusted.load(null, null);
			try (InputStream cert = new FileInputStream(out.readLine().trim()))
			{
				trusted.setCertificateEntry("backend", CertificateFactory.getInstance("X.509").generateCertificate(cert));
			}
			final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(trusted);
			final SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(null, trust.getTrustManagers(), null);
			// From here on, the default HTTPS factory trusts only the backend's certificate, for
			// the rest of the JVM.
			HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", port.trim());
			// The process is killed when the JVM exits, not after each test.
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		}
	}

	/**
	 * Chooses the first offered path from Warsaw at the given speed as GoalSelectorActivity and
	 * GoalDetailsActivity's "direction" do, leaving the goal saved as the app leaves it.
	 */
	public static PathDetails chooseGoal(final int speed) throws IOException
	{
		// The saved user ID is passed so one user keeps their identity across goals. On a cleared
		// phone it is null, and the server's answer provides the ID that is then stored.
		final PathsSections sections = new PathsSections(new LatLng(52, 21), speed, Settings.getUserID());
		Settings.setUserID(sections.getUserID());
		final Path path = sections.getPathsSections().get(0).getPaths().get(0);
		final PathDetails details = new PathDetails(path.getID(), sections.getSessionID());
		details.save();
		// Stats of an earlier goal are dropped, so screens start from a journey not yet walked.
		PathStats.delete();
		Settings.setPathID(path.getID());
		Settings.setSessionID(sections.getSessionID());
		return details;
	}

	/** Runs the main looper until the condition holds, as the phone would while tasks finish. */
	public static void await(final Callable<Boolean> condition) throws Exception
	{
		// The wait is at most 400 rounds of 25 ms, about 10 s plus the checks. The looper is idled
		// before each check so posted results get delivered.
		for (int i = 0; i < 400; i++)
		{
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return;
			Thread.sleep(25);
		}
		throw new AssertionError("condition not met in time");
	}

	/** Runs the steps with the given default locale, as on a phone set to it, then restores the old one. */
	public static void inLocale(final Locale locale, final Callable<?> steps) throws Exception
	{
		final Locale old = Locale.getDefault();
		Locale.setDefault(locale);
		try
		{
			steps.call();
		}
		finally
		{
			// The old locale comes back even when the steps throw.
			Locale.setDefault(old);
		}
	}

	/** How many threads of pools from Executors' default factory ("pool-N-thread-M") are alive. */
	public static int poolThreads()
	{
		// Counting is by name only, so any thread named "pool-…" counts, whoever made it.
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("pool-"))
				count++;
		return count;
	}

	/** Taps the first shown view under root whose text is the given one; tells whether there was one. */
	public static boolean tap(final View root, final String text)
	{
		// A hidden view hides its whole subtree, even visible children.
		if (root.getVisibility() != View.VISIBLE)
			return false;
		// A matching view without a click listener makes performClick return false, and the search
		// goes on with the next sibling.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
			return root.performClick();
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				if (tap(((ViewGroup) root).getChildAt(i), text))
					return true;
		return false;
	}

	/** Taps the view of a screen that shows the given string, as a user does. */
	public static void tap(final Activity screen, final int text)
	{
		if (!tap(screen.findViewById(android.R.id.content), screen.getString(text)))
			throw new AssertionError("nothing shows " + screen.getString(text));
	}

	/** The texts of the shown TextViews (buttons included) under a view, in layout order. */
	public static List<String> texts(final View view)
	{
		final List<String> texts = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE)
			return texts;
		if (view instanceof TextView)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}
}
