/*
 * Checks that with no arguments, or with only a netlist, clique_v2 prints the usage text to
 * stderr, prints nothing to stdout and creates no fsms folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UsageTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fewerThanTwoArgumentsPrintTheUsage() throws Exception {
        File dir = tmp.getRoot();
        CliqueRun.write(new File(dir, "top.v"), CliqueRun.NETLIST);
        // The trailing empty string makes the expected text end with a line separator.
        String usage = String.join(System.lineSeparator(),
            "Use the program in the following way,",
            "$ java -jar clique <netlist> <register dependency> [Options]",
            "",
            "The max words per file can be changed by using the following argument",
            "   -max <new max>", "");
        for ( String [] args : new String [][] { {}, {"top.v"} } ) {
            CliqueRun run = CliqueRun.run(dir, args);
            assertEquals(usage, run.err);
            assertEquals("", run.out);
        }
        // This must hold even though top.v exists in the folder.
        assertFalse(new File(dir, "fsms").exists());
    }
}
