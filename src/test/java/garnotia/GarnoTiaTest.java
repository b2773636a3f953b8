/*
 * Checks GarnoTia's mismatch line for two libraries of seq1 whose haplotypes GarroVan calls from
 * 24 synthetic reads. The haplotypes come from two files or from one standard-input stream.
 * Setting base 12 to C in one library gives one homozygous mismatch. A homozygous library compared
 * with a heterozygous one gives a single-het mismatch and records alleles and paired clusters.
 */
package garnotia;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import garrovan.GarroVan;
import garrovan.TestInput;

public class GarnoTiaTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** GarroVan's nucleotide calls for the test reads, as GarnoTia and PhaseDist read them. */
    static String haplotypes(String header, boolean het, String... mutations) {
        // False asks for nucleotide calls, as the reference base at 3 shows, not protein calls.
        return new GarroVan().runGarroVan(TestInput.reads(header, het, mutations), false);
    }

    private static String lastLine(String out) {
        String[] lines = out.split("\n");
        // Only the final line, the mismatch row, is checked.
        return lines[lines.length - 1];
    }

    // One homozygous mismatch (zero-based 12) over 30 homozygous and 3 double-het sites.
    private static final String ONE_MISMATCH = "seq1\tL1\tL2\t1\t3.03\t1\t0\t0\t33";

    @Test
    public void twoFilesGiveMismatchLine() throws Exception {
        File a = folder.newFile("hapA.txt");
        File b = folder.newFile("hapB.txt");
        Files.write(a.toPath(), haplotypes("seq1.x.L1", true).getBytes());
        Files.write(b.toPath(), haplotypes("seq1.x.L2", true, "12:C").getBytes());
        assertEquals(ONE_MISMATCH, lastLine(TestInput.run(GarnoTia::main, "", a.getPath(), b.getPath())));
    }

    @Test
    public void standardInputKeepsSecondHaplotypesFirstLine() throws Exception {
        String both = haplotypes("seq1.x.L1", true) + haplotypes("seq1.x.L2", true, "12:C");
        // Both libraries' calls arrive on one stream, L1's before L2's.
        assertEquals(ONE_MISMATCH, lastLine(TestInput.run(GarnoTia::main, both)));
    }

    @Test
    public void singleHetSitesGiveAllelesAndPairs() throws Exception {
        String hetA = haplotypes("seq1.x.L1", true);
        // B is homozygous C, G, C at 9, 18, 27: the C-A-C cluster misses once, T-G-T twice.
        String homB = haplotypes("seq1.x.L2", false, "9:C", "27:C");
        GarnoTia hc = new GarnoTia();
        String out = TestInput.run(args -> hc.runGarnoTia(hetA, homB), "");
        assertEquals("seq1\tL1\tL2\t1\t3.03\t0\t1\t0\t33\n", out);
        String cac = TestInput.hap(hetA, 9, 'C');
        Map<String, String>[] alleles = hc.getAlleles();
        // The L1 cluster carrying C at 9 maps to itself in the first allele map.
        assertEquals(Map.of("seq1.x.L1|" + cac, "seq1.x.L1|" + cac), alleles[0]);
        assertEquals(Map.of(), alleles[1]);
        // Clusters 1 and 2 pair with each other in both directions.
        assertEquals(Map.of(1, 2, 2, 1), hc.getPairedClusters());
    }
}
