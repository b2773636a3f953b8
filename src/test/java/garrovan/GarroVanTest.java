package garrovan;

import static garrovan.TestInput.hap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GarroVanTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String readsFile() throws Exception {
        File f = folder.newFile("reads.txt");
        Files.write(f.toPath(), TestInput.reads("seq1.x.L1", true).getBytes());
        return f.getPath();
    }

    @Test
    public void nucleotideCallsFromFileArePhased() throws Exception {
        String out = TestInput.run(GarroVan::main, "", readsFile(), "0");
        String t = hap(out, 9, 'T');
        String c = hap(out, 9, 'C');
        assertFalse(t.equals(c) || t.equals("-1") || c.equals("-1"));
        assertEquals(t, hap(out, 18, 'G'));
        assertEquals(t, hap(out, 27, 'T'));
        assertEquals(c, hap(out, 18, 'A'));
        assertEquals(c, hap(out, 27, 'C'));
        assertEquals("-1", hap(out, 3, 'G'));
        assertEquals("-1", hap(out, 34, 'G'));
        assertEquals("-1", hap(out, 35, 'C'));
        assertTrue(out.contains(">Reads\t24\n>Variants\t3\n>Error Rate\t0.0\n"));
    }

    @Test
    public void proteinOutputTranslatesEachHaplotypesCodon() throws Exception {
        String out = TestInput.run(GarroVan::main, "", readsFile());
        // Codons 9..11 read CCT and TCT, 18..20 AGT and GGT, 27..29 CAT and TAT.
        String s = hap(out, 9, 'S');
        assertEquals(s, hap(out, 18, 'G'));
        assertEquals(s, hap(out, 27, 'Y'));
        String p = hap(out, 9, 'P');
        assertEquals(p, hap(out, 18, 'S'));
        assertEquals(p, hap(out, 27, 'H'));
        assertFalse(s.equals(p));
        assertEquals("-1", hap(out, 3, 'A'));
        assertEquals("-1", hap(out, 30, 'K'));
        assertEquals("-1", hap(out, 33, 'G'));
        assertEquals(null, hap(out, 0, 'M'));
    }

    @Test
    public void libraryCallsReturnTheCalls() {
        String input = TestInput.reads("seq1.x.L1", true);
        String text = new GarroVan().runGarroVan(input, false);
        assertEquals(36, text.split("\n").length);
        assertTrue(text.contains("seq1.x.L1\t-1\t3\tG\n"));
        assertTrue(text.matches("(?s).*seq1\\.x\\.L1\t\\d\t9\tT\n.*"));
        assertTrue(new GarroVan().runGarroVan(input, true).contains("seq1.x.L1\t-1\t3\tA\n"));
        for (List<Object[]> calls : List.of(new GarroVan().launchGarroVan(input), new GarroVan().launchGarroVan2(input))) {
            assertEquals(14, calls.size());
            boolean proline = false;
            for (Object[] call : calls) {
                assertEquals("seq1.x.L1", call[0]);
                proline |= call[2].equals("9") && call[3].equals("P");
            }
            assertTrue(proline);
        }
    }

    /**
     * Reads with the code Y at the zero-based positions 9, 12, ..., 30 only. Each pattern gives a
     * read's base at those eight positions ('.' for none), then how many such reads there are.
     */
    private static String variantReads(String... patterns) {
        StringBuilder input = new StringBuilder();
        int id = 0;
        for (String pattern : patterns) {
            for (int n = Integer.parseInt(pattern.substring(9)); n > 0; n--) {
                id++;
                for (int k = 0; k < 8; k++) {
                    if (pattern.charAt(k) != '.') {
                        input.append(10 + 3 * k + "\t" + pattern.charAt(k) + "\t" + id + "\tseq1.x.L1\tY\n");
                    }
                }
            }
        }
        return input.toString();
    }

    @Test
    public void unlinkedAndLateLinkedVariantsAreReported() {
        // A lone variant forms no link and gets a cluster for each base.
        String out = new GarroVan().runGarroVan(variantReads("C....... 4", "T....... 4"), false);
        assertNotEquals(hap(out, 9, 'C'), hap(out, 9, 'T'));
        assertNotEquals("-1", hap(out, 9, 'C'));
        // C links 9-12, 15-18 and 21-24 form three clusters; 12-15 and 15-27 then merge the first
        // two. 30C links to 21C in that direction only (3 reads carry C at 21 and T at 30) and must
        // join the third cluster, not a new one.
        out = new GarroVan().runGarroVan(variantReads("CC...... 12", "..CC.... 11", "....CC.. 10", ".CC..... 9",
                "..C...C. 8", "....C..C 7", "....C..T 3", "TT...... 2", "..TT.... 2", "....TT.. 2", "..T...T. 2"), false);
        assertEquals(hap(out, 9, 'C'), hap(out, 27, 'C'));
        assertEquals(hap(out, 21, 'C'), hap(out, 30, 'C'));
        assertEquals(hap(out, 21, 'T'), hap(out, 30, 'T'));
    }

    @Test
    public void columnNeedsThreeReadsAndEightyPercent() {
        // Zero-based 4: two reads; 5: three of four agree; 6: four of five; 7: three of three.
        String[][] columns = {{"5", "AA"}, {"6", "AAAG"}, {"7", "AAAAG"}, {"8", "CCC"}, {"10", "T"}};
        StringBuilder input = new StringBuilder();
        for (String[] column : columns) {
            for (int read = 0; read < column[1].length(); read++) {
                input.append(column[0] + "\t" + column[1].charAt(read) + "\t" + (read + 1) + "\ts.L1\t-\n");
            }
        }
        String out = new GarroVan().runGarroVan(input.toString(), false);
        assertEquals("s.L1\t-1\t6\tA\ns.L1\t-1\t7\tC\n", out);
    }
}
