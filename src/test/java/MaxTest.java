/*
 * Checks that -max 1 limits each output file to one clique and that the choice varies between
 * runs. Two 2-bit DFSM words, each with a both-way dependency, give two golden two-signal cliques,
 * so every file has two candidates. Over 30 runs in the same folder, each of the two must reach
 * ws_2.out at least once.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MaxTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void maxCapsEachFileWithAFairSample() throws Exception {
        File dir = tmp.getRoot();
        CliqueRun.write(new File(dir, "top.v"), """
            module top ( clk );
              input clk;
              DFFX1 \\DFSM_p_reg[0] ( .D(n0), .CK(clk), .Q(p0) );
              DFFX1 \\DFSM_p_reg[1] ( .D(n1), .CK(clk), .Q(p1) );
              DFFX1 \\DFSM_q_reg[0] ( .D(n2), .CK(clk), .Q(q0) );
              DFFX1 \\DFSM_q_reg[1] ( .D(n3), .CK(clk), .Q(q1) );
            endmodule
            """);
        CliqueRun.write(new File(dir, "deps.txt"), "p0 --> p1\np1 --> p0\nq0 --> q1\nq1 --> q0\n");
        TreeSet<String> sampled = new TreeSet<String>();
        // A fair sampler misses one of the two cliques in all 30 runs about once in 5e8.
        for ( int i = 0; i < 30; i++ ) {
            CliqueRun.run(dir, "top.v", "deps.txt", "-max", "1");
            // Only the count is checked for these files, since either clique may be chosen.
            for ( String name : new String [] {"all_ws.out", "ws_golden.out"} )
                assertEquals(name, 1, CliqueRun.entries(new File(dir, "fsms/" + name)).size());
            List<String> sample = CliqueRun.entries(new File(dir, "fsms/ws_2.out"));
            assertEquals("ws_2.out", 1, sample.size());
            sampled.addAll(sample);
        }
        assertEquals(new TreeSet<String>(Arrays.asList("p0 p1 GOLDEN", "q0 q1 GOLDEN")), sampled);
    }
}
