/*
 * Runs clique_v2 through CliqueRun and checks the clique files it writes to an fsms folder beside
 * the netlist, plus the counts it prints. The folder follows the netlist's path: design/top.v
 * writes to design/fsms, and a bare top.v writes to fsms in the working folder. CliqueRun.entries
 * returns sorted lists, so every expected list is given in sorted order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CliqueFilesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesEveryCliqueBySizeAndTheGoldenOnes() throws Exception {
        File dir = tmp.getRoot();
        CliqueRun.writeFixture(dir, "design/top.v");
        CliqueRun run = CliqueRun.run(dir, "design/top.v", "deps.txt");
        File fsms = new File(dir, "design/fsms");
        // o1n is written by the Q signal of its flip-flop, o1
        assertEquals(Arrays.asList("d0 d1", "o0 o1 GOLDEN", "s0 s1", "s0 s1 s2 GOLDEN", "s0 s2", "s1 s2"),
            CliqueRun.entries(new File(fsms, "all_ws.out")));
        // ws_2.out keeps only the two-signal cliques, so s0 s1 s2 is left out while its three
        // pairs stay.
        assertEquals(Arrays.asList("d0 d1", "o0 o1 GOLDEN", "s0 s1", "s0 s2", "s1 s2"),
            CliqueRun.entries(new File(fsms, "ws_2.out")));
        assertEquals(Arrays.asList("s0 s1 s2 GOLDEN"), CliqueRun.entries(new File(fsms, "ws_3.out")));
        assertEquals(Arrays.asList("o0 o1 GOLDEN", "s0 s1 s2 GOLDEN"), CliqueRun.entries(new File(fsms, "ws_golden.out")));
        // Only state and out of the five words are found: bad has a one-way dependency, lost has
        // none, and data forms a clique but is not marked golden.
        assertTrue(run.out.contains("Found 2 out of 5 words."));
        // Six is the number of entries in all_ws.out above.
        assertTrue(run.out.contains("The number of cliques found is 6."));
    }

    @Test
    public void aBareNetlistNameWritesToTheWorkingFolder() throws Exception {
        File dir = tmp.getRoot();
        CliqueRun.writeFixture(dir, "top.v");
        CliqueRun.run(dir, "top.v", "deps.txt");
        assertEquals(6, CliqueRun.entries(new File(dir, "fsms/all_ws.out")).size());
    }

    @Test
    public void aSignalWithoutAFlipFlopKeepsItsOwnName() throws Exception {
        File dir = tmp.getRoot();
        CliqueRun.write(new File(dir, "top.v"), """
            module top ( clk );
              input clk;
              DFFX1 \\DFSM_b_reg[0] ( .D(n0), .CK(clk), .Q(b0) );
              DFFX1 \\DFSM_b_reg[1] ( .D(n1), .CK(clk), .Q(b1) );
            endmodule
            """);
        CliqueRun.write(new File(dir, "deps.txt"), "b0 --> b1\nb1 --> b0\nb1 --> x9\nx9 --> b1\n");
        CliqueRun run = CliqueRun.run(dir, "top.v", "deps.txt");
        // x9 has no flip-flop in this netlist, so it is reported here and appears under its own
        // name, not golden, in the expected all_ws.out.
        assertTrue(run.out.contains("wire does not have a q pin"));
        assertTrue(run.out.contains("Found 1 out of 1 words."));
        assertEquals(Arrays.asList("b0 b1 GOLDEN", "b1 x9"), CliqueRun.entries(new File(dir, "fsms/all_ws.out")));
    }
}
