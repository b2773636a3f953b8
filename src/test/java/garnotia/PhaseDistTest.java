package garnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import garrovan.TestInput;

public class PhaseDistTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Libraries L1, L2 and L3 of seq1, homozygous at 3..34 but 9, 18 and 27, where one haplotype
     * carries T, G, T and the other C, A, C. L2 and L3 phase all three in clusters 1 and 2; L1
     * phases 9 and 18 in clusters 1 (T, G) and 2, but 27 apart, T in cluster 4 and C in 3.
     */
    private static String libraries() {
        StringBuilder sb = new StringBuilder();
        for (String lib : new String[] {"L1", "L2", "L3"}) {
            for (int i = 3; i < 35; i++) {
                if (i % 9 != 0) {
                    sb.append("seq1.x." + lib + "\t-1\t" + i + "\t" + TestInput.REFERENCE.charAt(i) + "\n");
                }
            }
            String t27 = lib.equals("L1") ? "4" : "1";
            String c27 = lib.equals("L1") ? "3" : "2";
            sb.append(String.format("seq1.x.%s\t1\t9\tT\nseq1.x.%1$s\t2\t9\tC\nseq1.x.%1$s\t1\t18\tG\nseq1.x.%1$s\t2\t18\tA\n"
                    + "seq1.x.%1$s\t%s\t27\tT\nseq1.x.%1$s\t%s\t27\tC\n", lib, t27, c27));
        }
        return sb.toString();
    }

    @Test
    public void standardInputRephasesIntoOutdir() throws Exception {
        File outdir = folder.newFolder("out");
        String table = TestInput.run(PhaseDist::main, libraries(), outdir.getPath());
        assertTrue(table.startsWith("Sequence\tLibrary_1\tLibrary_2\tTotal_Mismatches\t"));
        for (String pair : new String[] {"L1\tL2", "L1\tL3", "L2\tL1", "L2\tL3", "L3\tL1", "L3\tL2"}) {
            assertTrue(table.contains("seq1\t" + pair + "\t0\t0.0\t0\t0\t0\t32\n"));
        }
        String rephased = new String(Files.readAllBytes(new File(outdir, "all_rephased.txt").toPath()));
        assertEquals(105, rephased.split("\n").length);
        String t = TestInput.hap(rephased, 9, 'T');
        String c = TestInput.hap(rephased, 9, 'C');
        assertNotNull(t);
        assertNotNull(c);
        assertNotEquals(t, c);
        assertEquals(t, TestInput.hap(rephased, 27, 'T'));
        assertEquals(c, TestInput.hap(rephased, 27, 'C'));
    }

    @Test
    public void unequalPhaseCountsCompareWholeOriginalLibraries() throws Exception {
        // L1's cluster 4 also carries 30, so each pair with L1 counts more lines in one rephased
        // phase than in the other and compares the original texts, homozygous lines included.
        File outdir = folder.newFolder("out");
        String table = TestInput.run(PhaseDist::main, libraries() + "seq1.x.L1\t4\t30\tA\n", outdir.getPath());
        assertTrue(table.contains("seq1\tL1\tL2\t0\t0.0\t0\t0\t0\t32\n"));
        assertTrue(table.contains("seq1\tL2\tL1\t0\t0.0\t0\t0\t0\t33\n"));
        assertEquals(106, Files.readAllLines(new File(outdir, "all_rephased.txt").toPath()).size());
    }

    @Test
    public void fileModeUsesPipelineDir() throws Exception {
        File dir = folder.newFolder("pipeline");
        new File(dir, "phases_fork").mkdir();
        Files.write(new File(dir, "FusionRejection.txt").toPath(), "Library\tL1\tL2\nL1\t-1\t1\nL2\t1\t-1\n".getBytes());
        File input = folder.newFile("haplotypes.txt");
        Files.write(input.toPath(), libraries().getBytes());
        System.setProperty("pipeline.dir", dir.getPath());
        String table;
        try {
            table = TestInput.run(PhaseDist::main, "", input.getPath(), "x", "y");
        } finally {
            System.clearProperty("pipeline.dir");
        }
        assertEquals(7, table.split("\n").length);
        List<String> rephased = Files.readAllLines(new File(dir, "phases_fork/all_rephased.txt").toPath());
        assertEquals(105, rephased.size());
    }
}
