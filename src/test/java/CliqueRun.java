import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// Runs clique_v2's main in a child JVM, in a given working folder, so each run starts from the
// program's fresh static state.
class CliqueRun {
    // Words: a 3-bit clique, a 2-bit clique read through a QN pin, a 2-bit word with a one-way
    // dependency, an FSM flip-flop whose Q is not in the dependency file, and a non-FSM word.
    static final String NETLIST = """
        module top ( clk, y );
          input clk;
          output y;
          wire n0, n1, n2, n3, n4, n5, n6, n7, n8, n9, s0, s1, s2, o0, o1, o1n, t0, t1, z0, d0, d1;
          DFFX1 \\DFSM_state_reg[0] ( .D(n0), .CK(clk), .Q(s0) );
          DFFX1 \\DFSM_state_reg[1] ( .D(n1), .CK(clk), .Q(s1) );
          DFFX1 \\DFSM_state_reg[2] ( .D(n2), .CK(clk),
                .Q(s2) );
          DFFX1 \\OFSM_out_reg[0] ( .D(n3), .CK(clk), .Q(o0) );
          DFFX1 \\OFSM_out_reg[1] ( .D(n4), .CK(clk), .Q(o1), .QN(o1n) );
          DFFX1 \\DFSM_bad_reg[0] ( .D(n5), .CK(clk), .Q(t0) );
          DFFX1 \\DFSM_bad_reg[1] ( .D(n6), .CK(clk), .Q(t1) );
          DFFX1 \\DFSM_lost_reg[0] ( .D(n7), .CK(clk), .Q(z0) );
          DFFX1 \\data_reg[0] ( .D(n8), .CK(clk), .Q(d0) );
          DFFX1 \\data_reg[1] ( .D(n9), .CK(clk), .Q(d1) );
          NAND2X1 U1 ( .A(s0), .B(o0), .Y(y) );
        endmodule
        """;

    /**
     * Each pair is listed both ways except t0 --> t1, which runs one way only; o1n is the QN of
     * o1, and z0 never appears.
     */
    static final String DEPENDENCY = """
        s0 --> s1
        s1 --> s0
        s0 --> s2
        s2 --> s0
        s1 --> s2
        s2 --> s1
        o0 --> o1n
        o1n --> o0
        t0 --> t1
        d0 --> d1
        d1 --> d0
        """;

    final String out, err;

    CliqueRun(String out, String err) { this.out = out; this.err = err; }

    static void write(File file, String text) throws Exception {
        // Parents are created so nested netlist paths such as design/top.v can be written.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    // Writes NETLIST to the given path in dir and DEPENDENCY to dir/deps.txt.
    static void writeFixture(File dir, String netlist) throws Exception {
        write(new File(dir, netlist), NETLIST);
        write(new File(dir, "deps.txt"), DEPENDENCY);
    }

    static CliqueRun run(File dir, String... args) throws Exception {
        // The child's classpath is wherever clique_v2 was loaded from, so it runs the same
        // compiled class.
        String classes = new File(clique_v2.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        List<String> command = new ArrayList<String>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classes, "clique_v2"));
        command.addAll(Arrays.asList(args));
        File out = File.createTempFile("clique", ".out"), err = File.createTempFile("clique", ".err");
        // With dir as the working folder, relative inputs and the fsms output resolve inside it.
        // Output goes to files rather than pipes, so a child that writes a lot cannot stall on a
        // full pipe.
        int exit = new ProcessBuilder(command).directory(dir).redirectOutput(out).redirectError(err).start().waitFor();
        CliqueRun run = new CliqueRun(Files.readString(out.toPath()), Files.readString(err.toPath()));
        out.delete();
        err.delete();
        // Every run must exit with 0, the usage case too; stderr is put in the failure message.
        assertEquals("exit code, stderr: " + run.err, 0, exit);
        return run;
    }

    // Reads a file of fsms/, checks that its count line equals its entries, and returns each entry
    // as its signals in order, followed by GOLDEN where the name says so; the list is sorted.
    static List<String> entries(File file) throws Exception {
        List<String> lines = Files.readAllLines(file.toPath());
        List<String> entries = new ArrayList<String>();
        int i = 1;
        while ( i < lines.size() ) {
            String [] head = lines.get(i).split(" ");
            int size = Integer.parseInt(head[0]);
            String entry = String.join(" ", lines.subList(i + 1, i + 1 + size));
            entries.add(head[1].endsWith("_GOLDEN") ? entry + " GOLDEN" : entry);
            i += 1 + size;
        }
        assertEquals("count line of " + file, Integer.parseInt(lines.get(0)), entries.size());
        // Sorting means the tests do not depend on the order the program writes entries.
        Collections.sort(entries);
        return entries;
    }
}
