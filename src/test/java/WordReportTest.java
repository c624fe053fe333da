/*
 * Checks the report clique_v2 prints for the shared fixture: each word's quoted register name in
 * netlist order, then the totals, and on stderr the faulty words. The second test builds a 34-bit
 * word so that the state-space total exceeds what a 32-bit int can hold.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WordReportTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportsEachWordAndTheNonCliques() throws Exception {
        File dir = tmp.getRoot();
        CliqueRun.writeFixture(dir, "top.v");
        CliqueRun run = CliqueRun.run(dir, "top.v", "deps.txt");
        // Only the first ten stdout lines are compared, and the names include the non-FSM
        // data_reg.
        assertEquals(Arrays.asList(
            "\"\\DFSM_state_reg\"",
            "\"\\OFSM_out_reg\"",
            "\"\\DFSM_bad_reg\"",
            "\"\\DFSM_lost_reg\"",
            "\"\\data_reg\"",
            // log10(2^2 - 1) for the 3-bit word, log10(2^1 - 1) = 0 for the 2-bit ones
            "Total REFSM state space is 3.000e+0",
            "Total signals across all words is 7",
            "Total number of words is 5",
            "Max word size is 3",
            "Min word size is 2"), Arrays.asList(run.out.split("\\R")).subList(0, 10));
        // stderr must hold exactly these lines, naming lost_reg[0], whose Q signal z0 never
        // appears in the dependency file, and t1, the target of the bad word's one-way dependency.
        assertEquals(Arrays.asList(
            "ERROR: Failed to find the output for FF",
            "\\DFSM_lost_reg[0]",
            "Not clique 1(2)",
            "signal t1"), Arrays.asList(run.err.split("\\R")));
    }

    @Test
    public void stateSpaceOfAWordOver32Bits() throws Exception {
        File dir = tmp.getRoot();
        StringBuilder netlist = new StringBuilder("module top ( clk );\n  input clk;\n");
        StringBuilder deps = new StringBuilder();
        for ( int i = 0; i < 34; i++ ) {
            netlist.append("  DFFX1 \\DFSM_w_reg[" + i + "] ( .D(n" + i + "), .CK(clk), .Q(w" + i + ") );\n");
            // Only neighbouring bits depend on each other both ways, starting with the pair w0 and
            // w1.
            if ( i > 0 ) deps.append("w" + (i - 1) + " --> w" + i + "\nw" + i + " --> w" + (i - 1) + "\n");
        }
        CliqueRun.write(new File(dir, "top.v"), netlist + "endmodule\n");
        CliqueRun.write(new File(dir, "deps.txt"), deps.toString());
        // 2^33 - 1
        assertTrue(CliqueRun.run(dir, "top.v", "deps.txt").out.contains("Total REFSM state space is 8.590e+9"));
    }
}
