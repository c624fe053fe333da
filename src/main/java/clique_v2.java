/*
 * Reads a register dependency list and a gate-level netlist, groups flip-flop output signals into
 * words by the part of the instance name before '[', and checks that each word forms a clique of
 * dependencies. It then enumerates every clique of mutually dependent signals whose size lies
 * within the word sizes seen, and writes random samples of them to files. All state lives in
 * static fields shared by the methods. So main must call init first, read the dependency file
 * before the netlist, and run checkClique before rec, since each step fills maps or sets bounds
 * that the next one uses. Sampled cliques are stored as Word objects, which print a header line
 * followed by one signal name per line.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

public class clique_v2 {
    public static String MAX_WORD_FLAG      = "-max";
    /**
     * Caps the words written per output file and the size of each sampling reservoir; the -max
     * option overrides it.
     */
    public static int    max_words          = 100000;

    /**
     * Instance-name prefixes that mark a flip-flop cell; each Java literal begins with a single
     * backslash character.
     */
    public static String[] types = new String[] {"\\OFSM", "\\DFSM"};

    /**
     * Indexed by word; each set holds the indices of the signals on the Q and QN pins of that
     * word's flops.
     */
    public static ArrayList<TreeSet<Integer> >
        words = null;

    /**
     * Reservoir of max_words cliques sampled across all sizes.
     */
    public static Word []
        word_array;

    /**
     * Unseeded, so the samples and their order differ from run to run.
     */
    public static Random r = new Random();
    
    /**
     * gWords holds every golden clique found, with no cap.
     */
    public static ArrayList<Word>
         gWords = null, oWords = null;

    // Initialize data structures
    public static void init() {
        // Must run before find, readDependency or readNetlist, which all write into these
        // collections; calling it again discards everything read so far.
        name_list       = new ArrayList<String                  >();
        name_to_index   = new HashMap<String, Integer           >();
        adj             = new ArrayList<TreeSet<Integer> >();
        words           = new ArrayList<TreeSet<Integer> >();
        index_to_word   = new HashMap<Integer, Integer          >();
        qLookUp         = new TreeMap<Integer, Integer>();
    }

    // Read in register dependency and create adjacency
    public static void readDependency(String dependency) throws Exception {
        Scanner sc = new Scanner(new File(dependency));
        while ( sc.hasNextLine() ) {
            String [] line = sc.nextLine().split(" ");
            // Only lines with exactly three space-separated fields and '-->' in the middle count.
            // Each adds a directed edge from the first signal to the third, creating indices for
            // unseen names through find. Duplicate edges collapse because adj holds sets.
            if ( line.length == 3 && line[1].equals("-->") ) {
                String source    = line[0],
                       dest      = line[2];
                int    from      = find(source),
                       to        = find(dest);
                adj.get(from).add(to);
            }
        }
        sc.close();
        return;
    }

    // Read in words and flip-flop output pins from the netlist
    public static void readNetlist(String netlist) throws Exception {
        HashMap<String, Integer> name_to_word = new HashMap<String, Integer>();
        Scanner sc = new Scanner(new File(netlist));
        // An empty delimiter makes next() return one character at a time, so a statement can span
        // lines; newlines are dropped and ';' ends a statement.
        sc.useDelimiter("");
        StringBuilder sb = new StringBuilder();
        while ( sc.hasNext() ) {
            char ch = sc.next().charAt(0);
            if ( ch == '\n') continue;
            if ( ch == ';' ) {
                String statement = sb.toString().trim();
                sb = new StringBuilder();

                // Declarations are skipped. Every other statement is treated as a cell whose first
                // two tokens are the cell type and the instance name.
                if ( statement.startsWith("wire") ||
                     statement.startsWith("input") ||
                     statement.startsWith("output") ||
                     statement.startsWith("module")) continue;

                // Splitting on '.', '(' and ')' turns a pin connection such as .Q(n5) into the
                // tokens Q and n5.
                StringTokenizer st = new StringTokenizer(statement, ", \n\t.()");

                String cell = st.nextToken(),
                       name = st.nextToken();

                boolean isFFcell = false;
                for ( String t : types )
                    if ( name.startsWith(t) )
                        isFFcell = true;

                String word     = getWord(name);

                // A flop whose name has no '[' cannot be given a word, so it is reported and its
                // pins are not recorded.
                if ( isFFcell && word.length() == 0 ) {
                    System.err.println("ERROR: Failed to find the output for FF");
                    System.err.println(name);
                    continue;
                }

                int wordi = -1;
                // Each new prefix gets the next index in words with an empty signal set. This
                // holds for any cell whose name contains '[', flop or not.
                if ( word.length() != 0 ) {
                    if ( !name_to_word.containsKey(word) ) {
                        System.out.println("\"" + word + "\"");
                        name_to_word.put(
                            word,
                            words.size()
                        );
                        words.add(new TreeSet<Integer>());
                    }
                }
                if ( word.length() != 0 )
                    wordi = name_to_word.get(word);

                // Collect the signals on the Q and QN pins
                boolean next = false,
                        nextQ = false,
                        nextQN = false;
                boolean foundOutput = false;

                int index_of_q = -1, index_of_qn = -1;

                // next records that the previous token was a Q or QN pin name, so the current
                // token is the signal on that pin.
                while ( st.hasMoreTokens() ) {
                    String tok = st.nextToken();
                    if ( next ) {
                        // A flop output joins its word only if the dependency file already named
                        // the signal, which is why readDependency runs first. The find calls below
                        // create indices even for signals the dependency file never named.
                        if ( isFFcell && name_to_index.containsKey(tok) ) {
                            words.get(wordi).add(name_to_index.get(tok));
                            foundOutput = true;
                        }
                        if ( nextQ  ) index_of_q = find(tok);
                        if ( nextQN ) index_of_qn = find(tok);
                    }
                    next = tok.equals("Q") || tok.equals("QN");
                    nextQ = tok.equals("Q");
                    nextQN = tok.equals("QN");
                }

                // Both pins map to the Q index, so a signal on QN later resolves to its flop's Q
                // signal. An absent pin leaves its index at -1, and that is stored as key -1.
                qLookUp.put(index_of_q, index_of_q);
                qLookUp.put(index_of_qn, index_of_q);

                // Only the Q index is tied to the word; QN signals reach the word through qLookUp.
                if ( index_of_q != -1 )
                    index_to_word.put(index_of_q, wordi);

                if ( isFFcell && !foundOutput ) {
                    System.err.println("ERROR: Failed to find the output for FF");
                    System.err.println(name);
                }

            }
            else
                sb.append(ch);
        }

        sc.close();
        return;
    }

    /**
     * Set by checkClique from the non-empty words; rec uses them to bound which cliques it records
     * and how large they grow.
     */
    public static int minWordSize, maxWordSize;

    public static void checkClique() {
        maxWordSize = 0;
        minWordSize = 10000;
        // Lets rec look up -1 (no Q pin) and get -1 (no word) instead of null.
        index_to_word.put(-1, -1);
        int total_words =  0;
        double total_se =  0;
        for ( TreeSet<Integer> word : words ) {
            if ( word.size() == 0 ) continue;
            // Adds log10(2^(n-1) - 1) per word so that large totals can be printed in scientific
            // form. A word of size 1 adds log10(0), which is negative infinity.
            total_se += Math.log10((1L << (word.size() - 1)) - 1);
            if ( word.size() < minWordSize )
                minWordSize = word.size();
            if ( word.size() > maxWordSize )
                maxWordSize = word.size();
            total_words += word.size();
            // c starts at 1 for the signal itself and counts its out-edges to other members, so
            // every member must have an edge to every other member. For example, in a word of 3, a
            // member with only one such edge gives c = 2 and is reported.
            for ( int si : word ) {
                int c = 1;
                for ( int i : adj.get(si) ) {
                    if ( i != si && word.contains(i) )
                        c++;
                }
                if ( c != word.size() ) {
                    System.err.println("Not clique " + c + "(" + word.size() + ")");
                    System.err.println("signal " + name_list.get(si));
                }
            }
        }

        // One array of max_words slots for each size from the smallest word size to the largest.
        // rec only records cliques within this range, so its lookups by size always find an entry.
        ff_size_to_array            = new HashMap<Integer,Word[]>();
        ff_size_to_count            = new HashMap<Integer,Integer>();

        for ( int i = minWordSize; i <= maxWordSize; i++) {
            ff_size_to_array.put(i, new Word[max_words]);
            ff_size_to_count.put(i, 0);
        }

        // total_se is a base-10 exponent; its fraction becomes the mantissa, so 12.3 prints as
        // 1.995e+12.
        System.out.printf("Total REFSM state space is %.03fe+%d%n", Math.pow(10, total_se - (int)total_se), (int)total_se);
        System.out.println("Total signals across all words is " + total_words);
    }


    public static void main(String [] args) throws Exception {
        if ( args.length < 2 ) {
            System.err.println("Use the program in the following way,");
            System.err.println("$ java -jar clique <netlist> <register dependency> [Options]");
            System.err.println();
            System.err.println("The max words per file can be changed by using the following argument");
            System.err.println("   " + MAX_WORD_FLAG + " <new max>");
            return;
        }

        // Options start after the two file arguments, and -max is read only when a value follows
        // it; a non-numeric value makes parseInt throw.
        for ( int i = 2; i + 1 < args.length; i++ ) {
            if ( args[i].equals(MAX_WORD_FLAG) ) max_words = Integer.parseInt(args[i+1]);
        }

        init();

        readDependency(args[1]);
        readNetlist(args[0]);

        checkClique();

        int numNames = name_list.size();

        System.out.println("Total number of words is " + words.size());
        System.out.println("Max word size is " + maxWordSize);
        System.out.println("Min word size is " + minWordSize);

        adj2        = new TreeSet[numNames];

        // j stays a neighbour of i only when edges run both ways and i != j, so a clique here
        // means mutual dependency. For example, 0->1 together with 1->0 gives adj2[0]={1}, while
        // 0->2 alone gives nothing.
        for ( int i = 0; i < numNames; i++ ) {
            adj2[i]     = new TreeSet<Integer>();
            for ( int j : adj.get(i) ) {
                if ( i != j && adj.get(j).contains(i) )
                    adj2[i].add(j);
            }
        }

        // out is the shared writer that Word.print uses; it is replaced for each output file
        // below.
        out = new PrintWriter(new BufferedWriter(new FileWriter(new File("tmp.out"))));

        gWords = new ArrayList<Word>();
        oWords = new ArrayList<Word>();
        word_array      = new Word[max_words];

        long sum = 0;
        numWords = 0;
        // Each signal starts a search as the smallest member of the cliques it heads. remaining
        // limits growth so that no clique exceeds maxWordSize members.
        for ( int i = 0; i < numNames; i++) {
            TreeSet<Integer> set = new TreeSet<Integer>();
            set.add(i);
            sum += rec(set, i, maxWordSize-1);
        }

        out.close();

        // gWords is shuffled so that its first max_words entries, written below, are a random sample.
        Collections.shuffle(oWords);
        Collections.shuffle(gWords);

        String outputDirectory = getDirectory(args[0]) + "/fsms";

        new File(outputDirectory).mkdir();

        String outputFile = outputDirectory + "/" + "all_ws.out";
        System.out.println("Writing to \"" + outputFile + "\"");
        out = new PrintWriter(new BufferedWriter(new FileWriter(new File(outputFile))));
        // The reservoir holds min(numWords, max_words) filled slots, and all of them are written.
        int size = 0;
        if ( numWords > max_words ) size = max_words;
        else size = numWords;
        out.println(size);
        // A partial Fisher-Yates pass: pick a random slot from i onward, print it, then move slot
        // i into it, so every stored word prints once in random order.
        for ( int i = 0; i < size; i++ ) {
            int index = i + r.nextInt(size - i);
            word_array[index].print();
            word_array[index] = word_array[i];
        }
        out.close();

        for ( int i = minWordSize; i <= maxWordSize; i++ ) {
            // The count covers every clique of this size seen, so the printed line can exceed what
            // the file holds before it is capped to the filled slots.
            size = ff_size_to_count.get(i);
            outputFile = outputDirectory + "/" + "ws_" + i + ".out";
            System.out.println("Writing to \"" + outputFile + "\"");
            System.out.printf("%d words of size %d%n", size, i);
            out = new PrintWriter(new BufferedWriter(new FileWriter(new File(outputFile))));
            if ( size > max_words ) size = max_words;
            out.println(size);
            Word [] to_print = ff_size_to_array.get(i);
            for ( int j = 0; j < size; j++ ) {
                int index = j + r.nextInt(size-j);
                to_print[index].print();
                to_print[index] = to_print[j];
            }
            out.close();
        }


        size = gWords.size();
        outputFile = outputDirectory + "/" + "ws_golden.out";
        System.out.println("Writing to \"" + outputFile + "\"");
        out = new PrintWriter(new BufferedWriter(new FileWriter(new File(outputFile))));
        // gWords is unbounded, so only this file's output is capped.
        if ( size > max_words ) size = max_words;
        out.println(size);
        for ( Word w : gWords.subList(0, size) ) {
            w.print();
        }

        out.close();

        // Same exponent split as in checkClique, applied to the 2^size total from rec.
        double s = Math.log10(sum);
        System.out.printf("The approximate state space for the clique method is %.03fe+%d%n", Math.pow(10, s - (int) s), (int)s);
        System.out.printf("Found %d out of %d words.%n", golden_words_found, words.size());
        System.out.printf("The number of cliques found is %d.%n", numWords);

        out.close();

    }

    public static boolean containsFlag(String s, String [] args) {
        // Returns true when any argument equals s exactly, found by a linear scan.
        for(int i = 0; i < args.length; i++ ) {
            if ( args[i].equals(s) ) return true;
        }
        return false;
    }

    public static String getDirectory(String s) {
        String parent = new File(s).getParent();
        // A bare file name has no parent: it lies in the working folder.
        return parent == null ? "." : parent;
    }

    /**
     * Per clique size: a reservoir of sampled Words, and the count of all cliques of that size
     * seen so far.
     */
    public static HashMap<Integer,Word[]> ff_size_to_array;
    public static HashMap<Integer,Integer> ff_size_to_count;

    public static int golden_words_found = 0;

    /**
     * Reassigned for each output file; Word.print always writes to the current one.
     */
    public static PrintWriter out;

    /**
     * Mutual adjacency built in main; rec grows cliques only along these edges.
     */
    public static TreeSet<Integer> [] adj2;

    /**
     * Counter that gives each built Word a distinct name.
     */
    public static int numFiles = 0;

    /**
     * Counts every clique recorded by rec, whether or not it is sampled.
     */
    public static int numWords;

    public static int printedWords = 0;

    public static int CUT_OFF = 1000000;

    // Enumerates cliques extending set; sampled words are kept via reservoir sampling
    public static long rec(TreeSet<Integer> set, int v, int remaining) throws Exception {
        // Cliques below the smallest word size are only grown, not recorded.
        if ( set.size() >= minWordSize ) {
            // A clique is golden when its smallest member resolves through qLookUp to a Q signal
            // tied to a word of the same size, and every other member resolves to that same word.
            // Any failure sets wi to -1.
            Integer qi = qLookUp.get(set.first());
            if ( qi == null ) qi = -1;
            int wi = index_to_word.get(qi);
            if ( wi != -1 && words.get(wi).size() != set.size() )
                wi = -1;
            for ( Integer i : set ) {
                if ( wi == -1 || qLookUp.getOrDefault(i, -1) == -1 || wi != index_to_word.get(qLookUp.get(i))) {
                    wi = -1;
                    break;
                }
            }
            if ( wi != -1 ) golden_words_found++;
            numWords++;

            int wordsIndex = -1;
            // Reservoir sampling over all cliques: the first max_words fill the slots in order,
            // after which the n-th clique replaces a random slot with probability max_words/n. The
            // double modulo keeps s in 0..n-1 even when nextLong is negative; for example, -7 % 5
            // = -2, plus 5 gives 3, and 3 % 5 = 3.
            if ( numWords > max_words ) {
                long s = (r.nextLong() % numWords + numWords) % numWords;
                if ( s < max_words )
                    wordsIndex = (int)s;
            }
            else {
                wordsIndex = numWords - 1;
            }
            Word word = null;
            // A Word is built only when it will be stored, either sampled or golden; golden words
            // go to gWords whatever the sampling outcome.
            if ( wordsIndex != -1 || wi != -1) {
                
                word = makeWord("word_" + (numFiles++) + (wi != -1 ? "_GOLDEN" : ""), set);
                if ( wi != -1  )   gWords.add(word);
                if ( wordsIndex != -1 ) word_array[wordsIndex] = word;
            }

            int size = set.size();
            int number_of_words_of_same_size = ff_size_to_count.get(size);
            Word [] ff_size_array = ff_size_to_array.get(size);
            int index = -1;
            if ( number_of_words_of_same_size < max_words ) index = number_of_words_of_same_size;
            else {
                // Same reservoir rule as above but per clique size: with 5 slots and 10 earlier
                // cliques of this size, s lies in 0..10 and only values 0..4 replace a stored word.
                long s = (r.nextLong() % (number_of_words_of_same_size + 1) + number_of_words_of_same_size + 1) % (number_of_words_of_same_size + 1);
                if ( s < max_words )
                    index = (int)s;
            }
            ff_size_to_count.put(size, number_of_words_of_same_size+1);
            if ( index != -1 ) {
                // Reuses the Word made above if there is one, so a clique stored in both
                // reservoirs shares one object and one name.
                if ( word == null ) word = makeWord("word_" + (numFiles++) + (wi != -1 ? "_GOLDEN" : ""), set);
                ff_size_array[index] = word;
            }
        }
        // The sum counts 2^size per clique visited.
        if ( remaining == 0 ) return 1L << set.size();
        long sum = 0;
        // A single signal adds nothing here. The total therefore counts 2^size for cliques of two
        // or more members, and counts single signals only when maxWordSize is 1, where the base
        // case returns 2.
        if ( set.size() > 1 ) sum = 1L << set.size();
        int first = set.first();
        // Candidates are neighbours of the smallest member that lie above v, the largest member.
        // Members are thus added in increasing order, and each clique is reached exactly once.
        for ( Integer u = adj2[first].higher(v); u != null; u = adj2[first].higher(u)) {
            boolean good = true;
            for ( int x : set ) 
                if ( !adj2[x].contains(u) ) { good = false; break; }
            if ( !good ) continue;
            // set is changed and then restored around the call, so callers see it unchanged;
            // stored Words hold their own name lists and are not affected.
            set.add(u);
            sum += rec(set, u, remaining-1);
            set.remove(u);
        }
        return sum;
    }

    /**
     * Maps a Q or QN signal index to the Q index of its flop.
     */
    public static TreeMap<Integer, Integer> qLookUp;

    public static Word makeWord(String name, TreeSet<Integer> set) {
        Word w = new Word();
        w.setName(name);
        // Each member is named by its flop's Q signal through qLookUp, so a QN signal appears
        // under the Q name. A member with no recorded Q keeps its own name, and a notice is
        // printed.
        for ( Integer s : set ) {
            if ( qLookUp.getOrDefault(s, -1) != -1 ) {
                w.add(name_list.get(qLookUp.get(s)));
            }
            else {
                w.add(name_list.get(s));
                System.out.println("wire does not have a q pin");
            }
        }
        return w;
    }

    /**
     * Holds a clique's name and signal names. print writes the count and name on one line, then
     * one signal per line, into whatever file out currently points at.
     */
    public static class Word {
        String          name;
        ArrayList<String>    wires;
        Word() { name = null; wires = new ArrayList<String>(); }
        public void setName(String s) { name = s; }
        void add(String w) { wires.add(w); }
        void print() {
            out.println(wires.size() + " " + name);
            for ( String w : wires )
                out.println(w);
        }
    }

    public static String getWord(String name) {
        // Returns the name up to its first '[', so abc[3] gives abc, or an empty string when there
        // is no '['.
        if ( name.indexOf('[') == -1 )
            return "";
        return name.substring(0, name.indexOf('['));
    }


    // Mapping between wire names and their index
    public static HashMap<String, Integer>
        name_to_index;

    // Mapping between index and their word index
    public static HashMap<Integer, Integer>
        index_to_word;
    
    // Wire names by index
    public static ArrayList<String>
        name_list;

    // Adjacency list of register dependencies
    public static ArrayList<TreeSet<Integer>>
        adj;

    // Get index
    // If not exist, create
    public static int find(String s) {
        Integer i = name_to_index.get(s);
        if ( i == null ) {
            // Keeps name_list, name_to_index and adj in step: a new name gets the next index,
            // which is both its list position and its adjacency slot, while a name seen before
            // returns its existing index.
            i = name_list.size();
            name_to_index.put(s, i);
            name_list.add(s);
            adj.add(new TreeSet<Integer>());
        }
        return i;
    }
}
