/*
 * Runs FusRejClassifier.main as a user would, on a temporary distance file and fusion/rejection
 * matrix, and checks the text it prints. Each run receives empty standard input, then the distance
 * file path, the matrix path, the minimum fusion count and the minimum rejection count. The
 * counters countAll and countHits are static and add up across runs, so they are set back to zero
 * before each test and between the two runs of one test.
 */
package classifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.apache.commons.math.stat.inference.TestUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import garrovan.TestInput;

public class FusRejClassifierTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String HEADER = "Sequence\tLibrary_1\tLibrary_2\tTotal_Mismatches\tMismatch_Perc\t"
            + "Hom_Mismatch_Count\tSingle_Het_Mismatch_Count\tDouble_Het_Mismatch_Count\tTotal_BPs_Compared\n";

    // A, B and C fuse with each other and reject D.
    private static final String MATRIX = "Lib\tA\tB\tC\tD\nA\t-1\t1\t1\t0\nB\t1\t-1\t1\t0\nC\t1\t1\t-1\t0\nD\t0\t0\t0\t-1\n";

    /**
     * The fused pairs' Mismatch_Perc values (0.0, 0.5, 1.5) all lie below the rejected pairs'
     * values (6.0, 7.0, 8.0), so a threshold of 1.5 separates them fully: accuracy 1.0, TPR 1.0
     * and FPR 0.0.
     */
    private static final String DISTANCES = "s1\tA\tB\t0\t0.0\t0\t0\t0\t40\n"
            + "s1\tA\tC\t1\t1.5\t1\t0\t0\t40\n"
            + "s1\tC\tB\t0\t0.5\t0\t0\t0\t40\n"
            + "s1\tA\tD\t4\t6.0\t4\t0\t0\t40\n"
            + "s1\tD\tB\t5\t7.0\t5\t0\t0\t40\n"
            + "s1\tC\tD\t3\t8.0\t3\t0\t0\t40\n";

    @Before
    public void resetCounters() throws Exception {
        for (String name : new String[] {"countAll", "countHits"}) {
            Field f = FusRejClassifier.class.getDeclaredField(name);
            f.setAccessible(true);
            // A null target works only because both fields are static.
            f.setInt(null, 0);
        }
    }

    private String classify(String distances, String minFusions, String minRejections) throws Exception {
        File d = folder.newFile();
        File m = folder.newFile();
        Files.write(d.toPath(), (HEADER + distances).getBytes());
        Files.write(m.toPath(), MATRIX.getBytes());
        return TestInput.run(FusRejClassifier::main, "", d.getPath(), m.getPath(), minFusions, minRejections);
    }

    @Test
    public void scoresDistancesAgainstMatrix() throws Exception {
        String out = classify(DISTANCES, "2", "2");
        // The t-test uses the same library call on the rejected and fused percentages, so its
        // printed text matches exactly.
        double ttest = TestUtils.tTest(new double[] {6.0, 7.0, 8.0}, new double[] {0.0, 0.5, 1.5});
        assertTrue(out.startsWith(">>s1\tAcc:\t1.0\tROC dist:\t0.0\tTPR:\t1.0\tFPR:\t0.0\tThresh:\t1.5\tTtest:\t" + ttest
                + "\tPairs:\t6\tFuseCount:\t3\tRejectCount:\t3\n0.0\n1.0\t0.0\t0.0\t40.0\tA\tB\n"));
        assertTrue(out.endsWith("0.0\t8.0\t3.0\t40.0\tC\tD\n1\t1\t1.0\n"));
    }

    @Test
    public void dropsShortAndUnscoredPairsAndNeedsMoreThanTheMinimums() throws Exception {
        // Under 20 aligned bases, scored -1, and a repeat of a pair already read.
        String extra = "s1\tB\tA\t9\t0.1\t9\t0\t0\t19\ns1\tA\tA\t9\t0.2\t9\t0\t0\t40\n";
        // None of the three extra rows may count, so Pairs stays 6 and no 9.0 mismatch value is
        // printed.
        String out = classify(extra + DISTANCES + "s1\tB\tA\t9\t0.3\t9\t0\t0\t40\n", "2", "2");
        assertTrue(out.contains("\tPairs:\t6\tFuseCount:\t3\tRejectCount:\t3\n"));
        assertFalse(out.contains("\t9.0\t"));
        resetCounters();
        // Requiring 3 fusions when only 3 exist leaves s1 unscored, so only the zero counters line
        // remains.
        assertEquals("0\t0\tNaN\n", classify(DISTANCES, "3", "2"));
    }
}
