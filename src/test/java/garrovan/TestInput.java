package garrovan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Inputs the tests make and a way to run a program's main as a user would, reading the given
 * standard input and returning what it printed.
 */
public final class TestInput {

    /** 36-base reference; its codons read M A K A E T G L P P D K G. */
    public static final String REFERENCE = "ATGGCTAAAGCTGAAACCGGTTTACCCGATAAAGGC";

    public interface Main {
        void run(String[] args) throws Exception;
    }

    /**
     * GarroVan's input for 24 reads over the whole reference: even reads carry C, A, C and odd
     * reads T, G, T at the zero-based positions 9, 18 and 27, which carry the codes Y, R, Y. With
     * het false every read carries the reference there, with no code. Each mutation "pos:base"
     * changes the reference at a zero-based position.
     */
    public static String reads(String header, boolean het, String... mutations) {
        char[] ref = REFERENCE.toCharArray();
        for (String m : mutations) {
            ref[Integer.parseInt(m.split(":")[0])] = m.charAt(m.length() - 1);
        }
        StringBuilder sb = new StringBuilder();
        for (int read = 0; read < 24; read++) {
            for (int i = 0; i < ref.length; i++) {
                int v = i == 9 ? 0 : i == 18 ? 1 : i == 27 ? 2 : -1;
                char base = v < 0 || !het ? ref[i] : (read % 2 == 0 || !het ? "CAC" : "TGT").charAt(v);
                char code = v < 0 || !het ? '-' : "YRY".charAt(v);
                sb.append(i + 1).append('\t').append(base).append('\t').append(read + 1).append('\t')
                        .append(header).append('\t').append(code).append('\n');
            }
        }
        return sb.toString();
    }

    /** The haplotype number of seq1.x.L1's line reporting base at pos, or null without one. */
    public static String hap(String out, int pos, char base) {
        Matcher m = Pattern.compile("seq1\\.x\\.L1\t(-?\\d+)\t" + pos + "\t" + base + "\n").matcher(out);
        return m.find() ? m.group(1) : null;
    }

    public static String run(Main main, String stdin, String... args) throws Exception {
        PrintStream out = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        System.setIn(new ByteArrayInputStream(stdin.getBytes()));
        try {
            main.run(args);
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        return buffer.toString();
    }

    private TestInput() {
    }
}
