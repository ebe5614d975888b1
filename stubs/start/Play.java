/*
 * The start (host, not part of the app): runs MainActivity under Robolectric against the finance
 * site stand-in and plays a plain text file of a person's actions (see Phone for the actions),
 * printing the screen after each. Named so that `mvn test` does not run it; the README's start
 * command names it.
 */
package start;

import com.calsaren.finance.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import site.FinanceSite;

@RunWith(RobolectricTestRunner.class)
public class Play {
    @Test public void play() throws Exception {
        String script = System.getProperty("script", "");
        if (script.isEmpty() || !new File(script).isFile()) throw new IllegalArgumentException("Give -Dscript=<actions file>");
        try (FinanceSite site = FinanceSite.start()) {
            site.routeJvm();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            UpdateDevice.publish(site, activity.getApplication());
            Phone phone = new Phone(activity, site);
            System.out.print("\n>>> (start)\n" + phone.show());
            for (String line : Files.readAllLines(Paths.get(script))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.print("\n>>> " + line + "\n");
                System.out.print(phone.play(line));
            }
        }
    }
}
