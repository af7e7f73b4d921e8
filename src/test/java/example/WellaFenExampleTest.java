/*
 * Runs the example end to end with System.out captured and checks that its printed output closes
 * with the result line followed by the disconnect line.
 */
package example;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class WellaFenExampleTest {

    @Test
    public void readmeExampleEndsWithTheResultAndTheDisconnect() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            new WellaFenExample().run();
        } finally {
            System.setOut(console);
        }
        // %n is the platform line separator, the same one println writes.
        assertTrue(printed.toString().endsWith(String.format("BACtrackResults 0.08%nBACtrackDisconnected%n")));
    }
}
