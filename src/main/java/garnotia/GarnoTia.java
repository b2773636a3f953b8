/*
 * Compares two haplotype call sets, each given as tab-separated lines of id, cluster, coordinate
 * and base, and prints a mismatch count and error rate between them. loadData fills per-input maps
 * of homozygous bases, heterozygous bases keyed by cluster, and cluster position lists, with
 * second-input cluster ids stored negated. It then marks the coordinates that are heterozygous in
 * both inputs. calculateDoubleHetDistance scores cluster pairings at those shared coordinates and
 * chains the best compatible pairings through BestHap and link2besthap. calculateDistance adds
 * homozygous mismatches and per-cluster heterozygous misses, prints one summary line and fills the
 * allele maps; the three steps must run in this order on one instance, since each reads maps the
 * earlier ones fill.
 */
package garnotia;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An instance carries the parsed inputs and intermediate results between the three steps as
 * fields; getAlleles and getPairedClusters expose results after a run.
 */
public class GarnoTia {

    // calculate error
    private Map<Integer, Map<Integer, Object[]>> het1 = new HashMap<Integer, Map<Integer, Object[]>>();
    /**
     * het1 above maps a coordinate to cluster id -> {base Character, miss count Integer}, where
     * the count starts at 0 and only calculateDistance raises it. hom1 maps each coordinate whose
     * cluster field was -1 to its single base.
     */
    private Map<Integer, Character> hom1 = new HashMap<Integer, Character>();
    /**
     * Same layout as het1 for the second input, but each cluster id is stored negated, e.g. input
     * cluster 4 becomes key -4.
     */
    private Map<Integer, Map<Integer, Object[]>> het2 = new HashMap<Integer, Map<Integer, Object[]>>();
    private Map<Integer, Character> hom2 = new HashMap<Integer, Character>();
    /**
     * Cluster id to the coordinates it covers, in input order; calculateDoubleHetDistance sorts
     * copies before use. haps2 uses the negated ids, like het2.
     */
    private Map<Integer, List<Integer>> haps1 = new HashMap<Integer, List<Integer>>();
    private Map<Integer, List<Integer>> haps2 = new HashMap<Integer, List<Integer>>();
    /**
     * Used as a set (key equals value) of cluster ids from either side, second-side ids negated,
     * that occur at any coordinate heterozygous in both inputs.
     */
    private Map<Integer, Integer> doublehet = new HashMap<Integer, Integer>();
    /**
     * Used as a set of coordinates present in both het1 and het2.
     */
    private Map<Integer, Integer> doublehet_indices = new HashMap<Integer, Integer>();

    /**
     * Smaller of the two inputs' largest coordinates; calculateDistance scans 0..maxCoor inclusive
     * and the forward searches for the next het coordinate stop at it.
     */
    private int maxCoor = 0;
    /**
     * Id from the last line stored for the first input; it prefixes allele names and feeds the
     * printed summary.
     */
    private String HapA;
    private String HapB;
    private boolean debug = false;
    /**
     * Symmetric cluster-partner map: pairing 3 with 5 stores both 3->5 and 5->3. Double-het
     * scoring fills it first; calculateDistance only adds ids not yet mapped. It is never cleared.
     */
    private Map<Integer, Integer> pairedclusters = new HashMap<Integer, Integer>();

    /**
     * Selects StringReader input in loadData; only runGarnoTia sets it, and it stays true for
     * later calls on the instance.
     */
    private boolean readFromString = false;
    /**
     * alleles[0] collects HapA|cluster names, alleles[1] HapB|cluster names with second-side ids
     * turned back positive; keys equal values, so each works as a set.
     */
    private Map<String,String>[] alleles = new HashMap[2];
    /**
     * When false, calculateDistance still computes everything but skips the summary line.
     */
    public boolean print = true;

    // -------------------------------------------------------------------------------------
    
    public static void main(String[] args) {
        GarnoTia hc = new GarnoTia();
        // Two arguments name the two input files; otherwise both haplotypes come from standard
        // input, split where the id first changes.
        if (args.length > 1) {
            hc.loadData(args[0], args[1],true,"","");
        } else {
            hc.loadData("","",false,"","");
        }
        // The allele maps must exist before the two distance steps, which write into them;
        // loadData does not touch them.
        hc.alleles[0] = new HashMap<String,String>();
        hc.alleles[1] = new HashMap<String,String>();
        // data holds {double-het minimum distance, bases compared}, passed straight into the final
        // error calculation.
        int[] data = hc.calculateDoubleHetDistance();
        hc.calculateDistance(data[0], data[1]);
    }
    // -------------------------------------------------------------------------------------
    public void runGarnoTia(String in1, String in2){
        // reset data
        alleles[0] = new HashMap<String,String>();
        alleles[1] = new HashMap<String,String>(); 
        // String mode reads in1 as the first haplotype and in2 as the second, so the file names
        // passed below are ignored. Only the two allele maps are replaced above; the coordinate
        // and cluster maps are not cleared, so each call adds to what earlier calls loaded.
        readFromString = true;
        this.loadData("", "", false,in1,in2); 
        int[] data = calculateDoubleHetDistance();
        calculateDistance(data[0], data[1]);
    }
    // -------------------------------------------------------------------------------------

    private void loadData(String file1, String file2, boolean readFromFile,String input1,String input2) {
        // Parses both inputs into the per-side maps. Each non-empty line is split on tabs into id,
        // cluster, coordinate and base; cluster -1 marks a homozygous base, any other value a
        // heterozygous base of that cluster. A non-numeric cluster or coordinate throws
        // NumberFormatException, which the IOException handler below does not catch.
        int maxCoor1 = 0;
        int maxCoor2 = 0;

        BufferedReader bf;
        String line = new String();
        String[] tokens;
        // Standard-input mode only: holds the first line's id, so lines carrying it are taken as
        // the first haplotype.
        Map<String, Integer> used = new HashMap<String, Integer>();
        try {
            // Source priority: the string input, then file1, then standard input.
            bf = new BufferedReader(readFromString?new StringReader(input1):readFromFile ? new FileReader(file1) : new InputStreamReader(System.in));
            while ((line = bf.readLine()) != null) {
                if (line.length() == 0) {
                    continue;
                }
                tokens = line.split("\t");

                if (used.isEmpty() && !readFromFile && !readFromString) {
                    used.put(tokens[0], 1);
                }

                // File and string modes take every line of the first source; in standard-input
                // mode the first line with a different id ends this loop and stays in line.
                if (used.containsKey(tokens[0]) || readFromFile || readFromString) {
                    HapA = tokens[0];
                    int cluster = Integer.valueOf(tokens[1]);
                    int coord = Integer.valueOf(tokens[2]);
                    if (coord > maxCoor1) {
                        maxCoor1 = coord;
                    }

                    // A repeated homozygous coordinate overwrites the earlier base.
                    if (cluster == -1) {
                        this.hom1.put(coord, tokens[3].charAt(0));
                    } else {
                        Map<Integer, Object[]> coordMap = new HashMap<Integer, Object[]>();
                        // The coordinate's existing cluster map is taken and re-put, so clusters
                        // at one coordinate accumulate; the same cluster twice at a coordinate
                        // keeps the later base with its count reset to 0.
                        if (het1.containsKey(coord)) {
                            coordMap = het1.remove(coord);
                        }
                        coordMap.put(Integer.valueOf(tokens[1]), new Object[]{tokens[3].charAt(0), 0});
                        het1.put(coord, coordMap);

                        // Appends coord to this cluster's position list; a repeated coordinate is
                        // appended again.
                        List<Integer> clusterPositions = new ArrayList<Integer>();
                        if (haps1.containsKey(cluster)) {
                            clusterPositions = haps1.remove(cluster);
                        }
                        clusterPositions.add(coord);
                        haps1.put(cluster, clusterPositions);
                    }
                } else {
                    break;
                }
            }

            // read second file
            if(readFromString){
                // The second source is in2 in string mode and file2 in file mode; in
                // standard-input mode the same reader simply continues.
                bf = new BufferedReader(new StringReader(input2));
            }
            else if (readFromFile) {
                bf.close();
                bf = new BufferedReader(new FileReader(file2));
            }

            // In standard-input mode line still holds the first line of the second haplotype.
            String pending = line;
            while ((line = pending != null ? pending : bf.readLine()) != null) {
                pending = null;
                if (line.length() == 0) {
                    continue;
                }
                tokens = line.split("\t");

                // Standard-input mode: lines still carrying the first haplotype's id are skipped,
                // so only other ids reach the second side.
                if (used.containsKey(tokens[0]) && !readFromFile && !readFromString) {
                    continue;
                }
                HapB = tokens[0];
                int cluster = Integer.valueOf(tokens[1]);
                int coord = Integer.valueOf(tokens[2]);
                if (coord > maxCoor2) {
                    maxCoor2 = coord;
                }

                if (cluster == -1) {
                    this.hom2.put(coord, tokens[3].charAt(0));
                } else {
                    Map<Integer, Object[]> coordMap = new HashMap<Integer, Object[]>();
                    if (het2.containsKey(coord)) {
                        coordMap = het2.remove(coord);
                    }
                    // Negating keeps second-side clusters apart from first-side ones in doublehet,
                    // pairedclusters and the combo keys, e.g. cluster 4 here is stored as -4.
                    coordMap.put(-1 * Integer.valueOf(tokens[1]), new Object[]{tokens[3].charAt(0), 0});
                    het2.put(coord, coordMap);

                    List<Integer> clusterPositions = new ArrayList<Integer>();
                    if (haps2.containsKey((cluster * -1))) {
                        clusterPositions = haps2.remove(cluster * -1);
                    }
                    clusterPositions.add(coord);
                    haps2.put(cluster * -1, clusterPositions);
                }
            }
            if (readFromFile) {
                bf.close();
            }

            // The smaller maximum limits later scans to coordinates both inputs reach, e.g. maxima
            // 900 and 750 give 750.
            maxCoor = maxCoor1 < maxCoor2 ? maxCoor1 : maxCoor2;

            // consider double het sites
            for (int index : het1.keySet()) {
                if (het2.containsKey(index)) {
                    doublehet_indices.put(index, index);

                    Map<Integer, Object[]> h = het1.get(index);

                    for (int clust : h.keySet()) {
                        if (!doublehet.containsKey(clust)) {
                            doublehet.put(clust, clust);
                            if (debug) {
                                System.out.println("Double heterozygote cluster: " + clust);
                            }
                        }
                    }

                    h = het2.get(index);
                    for (int clust : h.keySet()) {
                        if (!doublehet.containsKey(clust)) {
                            doublehet.put(clust, clust);
                            if (debug) {
                                System.out.println("Double heterozygote cluster: " + clust);
                            }
                        }
                    }
                }
            }//end for loop
        } catch (IOException err) {
            // A read error is only printed; maps keep whatever was filled before it.
            System.err.println(err);
        }
    }

    // -------------------------------------------------------------------------------------

    private int[] calculateDoubleHetDistance() {
        // Scores the coordinates heterozygous in both inputs and returns {minimum mismatch
        // distance, bases compared}. It first selects, in coordinate order, the coordinates that
        // introduce a new cluster pair on either side. For each selected coordinate it scores up
        // to four pairings of a first-side cluster with a second-side cluster over their
        // positions, linking each pairing to the best compatible pairing of the previous selected
        // coordinate.
        String[] clusterIDs;
        StringBuilder sb1 = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();
        int nextHetIndex;
        int totalbases = 0;
        List<Integer> indices = new ArrayList<Integer>();

        for (int index : doublehet_indices.keySet()) {
            indices.add(index);
        }

        // sort positions
        int[] sort_indices = new int[indices.size()];
        for (int i = 0; i < indices.size(); i++) {
            sort_indices[i] = indices.get(i);
        }
        // Ascending order makes hap1sorted ascend too, so i - 1 below means the nearest earlier
        // selected coordinate.
        Arrays.sort(sort_indices);

        int hap1Index = 0;
        int hap2Index = 0;
        Map<String, String> uniqueHapCombo = new HashMap<String, String>();
        List<Integer> hap1sorted = new ArrayList<Integer>();
        for (int i = 0; i < sort_indices.length; i++) {
            if (debug) {
                System.out.println(sort_indices[i]);
            }

            int ind = sort_indices[i];
            Map<Integer, Object[]> h = het1.get(ind);
            Map<Integer, Object[]> h2 = het2.get(ind);
            // Only coordinates with at least two clusters on both sides are used, since pairs are
            // read from the first two ids.
            if (h.size() < 2 || h2.size() < 2) {
                continue;
            }
            // The key joins cluster ids with a trailing underscore each, in map iteration order:
            // clusters 3 and 5 give "3_5_", and split drops the trailing empty piece, leaving
            // ["3","5"].
            sb1 = new StringBuilder();
            for (int cluster : h.keySet()) {
                sb1.append(cluster + "_");
            }
            boolean uniqueHet1 = false;
            if (!uniqueHapCombo.containsKey(sb1.toString())) {
                if (debug) {
                    System.out.println("Het1\t" + sb1.toString());
                }
                clusterIDs = sb1.toString().split("_");
                // Pairs the first two ids both ways; a third cluster at the coordinate stays
                // unpaired here.
                pairedclusters.put(Integer.valueOf(clusterIDs[0]), Integer.valueOf(clusterIDs[1]));
                pairedclusters.put(Integer.valueOf(clusterIDs[1]), Integer.valueOf(clusterIDs[0]));

                uniqueHapCombo.put(sb1.toString(), sb1.toString());
                hap1sorted.add(ind);
                uniqueHet1 = true;
            }

            sb2 = new StringBuilder();
            for (int cluster : h2.keySet()) {
                sb2.append(cluster + "_");
            }

            // Second-side keys carry the negated ids, e.g. "-2_-4_", and share uniqueHapCombo with
            // first-side keys.
            if (!uniqueHapCombo.containsKey(sb2.toString())) {
                if (debug) {
                    System.out.println("Het2\t" + sb2.toString());
                }
                clusterIDs = sb2.toString().split("_");
                pairedclusters.put(Integer.valueOf(clusterIDs[0]), Integer.valueOf(clusterIDs[1]));
                pairedclusters.put(Integer.valueOf(clusterIDs[1]), Integer.valueOf(clusterIDs[0]));

                uniqueHapCombo.put(sb2.toString(), sb2.toString());
                // The coordinate is added once even when both sides bring a new pair.
                if (!uniqueHet1) {
                    hap1sorted.add(ind);
                    if (debug) {
                        System.out.println("put " + ind);
                    }
                }
            }
        }

        // order haps
        BestHap bh = new BestHap();

        if (debug) {
            System.out.println(hap1Index + " " + hap2Index);
        }

        // minIndex is not reset per coordinate; it ends as the lowest-distance slot of the last
        // scored coordinate, ties going to the earlier slot.
        int minIndex = 0, min_total_distance = 0;

        for (int i = 0; i < hap1sorted.size(); i++) {
            int ind = hap1sorted.get(i);
            int minDist = Integer.MAX_VALUE;

            Map<Integer, Object[]> h = het1.get(ind);
            Map<Integer, Object[]> h2 = het2.get(ind);

            // Slot 0..3 in BestHap for each (cluster, cluster2) pairing tried here; both maps hold
            // at least two clusters, so four pairings are always available.
            int dist_strand = 0;
            clusterloop:
            for (int cluster : h.keySet()) {
                List<Integer> hap1positions = haps1.get(cluster);
                int[] sorthap1 = new int[hap1positions.size()];

                for (int q = 0; q < sorthap1.length; q++) {
                    sorthap1[q] = hap1positions.get(q);
                }
                // Sorted copy of the cluster's positions; haps1 itself keeps input order.
                Arrays.sort(sorthap1);

                hap1positions = new ArrayList<Integer>();
                for (int q = 0; q < sorthap1.length; q++) {
                    hap1positions.add(sorthap1[q]);
                }

                for (int cluster2 : h2.keySet()) {

                    List<Integer> hap2positions = haps2.get(cluster2);

                    int[] sorthap2 = new int[hap2positions.size()];
                    for (int q = 0; q < sorthap2.length; q++) {
                        sorthap2[q] = hap2positions.get(q);
                    }
                    Arrays.sort(sorthap2);

                    hap2positions = new ArrayList<Integer>();
                    for (int q = 0; q < sorthap2.length; q++) {
                        hap2positions.add(sorthap2[q]);
                    }

                    int mismatch = 0;
                    int basesCompared = 0;
                    char hap1base, hap2base;
                    int nextClustIndex = -1;
                    // First pass walks the first-side cluster's positions and compares each with
                    // the second side at the same coordinate: cluster2's base if het2 has the
                    // coordinate, else hom2's base; coordinates with neither, or where het2 lacks
                    // cluster2, are skipped.
                    for (int k = 0; k < hap1positions.size(); k++) {
                        int index = hap1positions.get(k);

                        // After the first selected coordinate, positions before a start point are
                        // skipped: the later of the two clusters' first positions if either
                        // cluster also sat at the previous selected coordinate, else the earlier
                        // one. First positions 100 and 140 give 140 when shared, 100 otherwise.
                        if (i > 0) {
                            Map<Integer, Object[]> hprev = het1.get(hap1sorted.get(i - 1));
                            Map<Integer, Object[]> hprev2 = het2.get(hap1sorted.get(i - 1));
                            if (hprev.containsKey(cluster) || hprev2.containsKey(cluster2)) {
                                if (index < Math.max(hap1positions.get(0), hap2positions.get(0))) {
                                    continue;
                                }
                            } else {
                                if (index < Math.min(hap1positions.get(0), hap2positions.get(0))) {
                                    continue;
                                }
                            }
                        }

                        Map<Integer, Object[]> hap1clust = het1.get(index);
                        hap2base = 'N';
                        hap1base = hap1clust.get(cluster)[0].toString().charAt(0);
                        if (het2.containsKey(index)) {
                            Map<Integer, Object[]> hap2clust = het2.get(index);
                            if (!hap2clust.containsKey(cluster2)) {
                                continue;
                            }
                            hap2base = hap2clust.get(cluster2)[0].toString().charAt(0);
                        } else if (!hom2.containsKey(index)) {
                            continue;
                        } else {
                            hap2base = hom2.get(index);
                        }

                        // Past cluster2's last position, and while no stop point is set, searches
                        // forward for the next het2 coordinate; comparison stops there only if
                        // that coordinate is also a key in doublehet.
                        if (index > hap2positions.get(hap2positions.size() - 1)) {
                            if (nextClustIndex == -1) {
                                // Empty-bodied loop leaves nextHetIndex at the first het2
                                // coordinate at or after index, or at maxCoor if none is found
                                // before it.
                                for (nextHetIndex = index; nextHetIndex < maxCoor && !het2.containsKey(nextHetIndex); nextHetIndex++) {
                                }

                                if (doublehet.containsKey(nextHetIndex)) {
                                    nextClustIndex = nextHetIndex;
                                }
                            }
                        }

                        if (nextClustIndex > -1) {
                            if (index >= nextClustIndex) {
                                break;
                            }
                        }

                        basesCompared++;
                        // convertAA returns its argument, so this is exact, case-sensitive char
                        // equality.
                        if (convertAA(hap2base) != convertAA(hap1base)) {
                            mismatch++;
                        }
                        if (debug) {
                            System.out.println(index + " " + cluster + " " + cluster2 + " " + hap1base + " " + hap2base + " " + mismatch + " "
                                    + pairedclusters.get(cluster) + " " + pairedclusters.get(cluster2));
                        }
                    }

                    // Second pass walks cluster2's positions against first-side homozygous bases
                    // only. Coordinates in both het maps were already counted by the first pass,
                    // so they are skipped to avoid counting them twice.
                    nextClustIndex = -1;
                    for (int k = 0; k < hap2positions.size(); k++) {
                        int index = hap2positions.get(k);

                        if (i > 0) {
                            Map<Integer, Object[]> hprev = het1.get(hap1sorted.get(i - 1));
                            Map<Integer, Object[]> hprev2 = het2.get(hap1sorted.get(i - 1));
                            if (hprev.containsKey(cluster) || hprev2.containsKey(cluster2)) {
                                if (index < Math.max(hap1positions.get(0), hap2positions.get(0))) {
                                    continue;
                                }
                            } else {
                                if (index < Math.min(hap1positions.get(0), hap2positions.get(0))) {
                                    continue;
                                }
                            }
                        }
                        if (doublehet_indices.containsKey(index)) {
                            continue;
                        }

                        // Mirror of the first pass's stop rule, searching het1 beyond the
                        // first-side cluster's last position.
                        if (index > hap1positions.get(hap1positions.size() - 1)) {
                            if (nextClustIndex == -1) {
                                for (nextHetIndex = index; nextHetIndex < maxCoor && !het1.containsKey(nextHetIndex); nextHetIndex++) {
                                }
                                if (doublehet.containsKey(nextHetIndex)) {
                                    nextClustIndex = nextHetIndex;
                                }
                            }
                        }

                        if (nextClustIndex > -1) {
                            if (index >= nextClustIndex) {
                                break;
                            }
                        }
                        // cluster2 always has a base here, because index comes from cluster2's own
                        // position list.
                        Map<Integer, Object[]> hap2clust = het2.get(index);
                        hap2base = hap2clust.get(cluster2)[0].toString().charAt(0);
                        hap1base = 'X';
                        if (!hom1.containsKey(index)) {
                            continue;
                        } else {
                            hap1base = hom1.get(index);
                        }

                        basesCompared++;

                        if (convertAA(hap2base) != convertAA(hap1base)) {
                            mismatch++;
                        }
                        if (debug) {
                            System.out.println(index + " " + cluster + " " + cluster2 + " " + hap1base + " " + hap2base + " " + mismatch);
                        }
                    }
                    // Raw pairing score: mismatches from both passes, before any linking.
                    bh.dist[dist_strand] = mismatch;
                    bh.bases_compared[dist_strand] = basesCompared;

                    // A null chain means this slot has no history (the first scored coordinate),
                    // so its own mismatches are its distance; later coordinates add the best
                    // compatible previous chain through link2besthap.
                    if (bh.best_haps[dist_strand] == null) {
                        bh.best_haps[dist_strand] = new ArrayList<int[]>();
                        if (bh.dist[dist_strand] < minDist) {
                            minDist = bh.dist[dist_strand];
                            minIndex = dist_strand;
                        }
                    } else {
                        this.link2besthap(bh, dist_strand, cluster, cluster2, mismatch);

                        if (bh.dist[dist_strand] < minDist) {
                            minDist = bh.dist[dist_strand];
                            minIndex = dist_strand;
                        }
                    }

                    bh.curr_haps[dist_strand] = new int[]{cluster, cluster2};
                    // at most four cluster combinations are tracked
                    if (++dist_strand > 3) {
                        break clusterloop;
                    }
                }
            }
            // Keeps the latest coordinate's minimum; earlier coordinates are already folded into
            // it by link2besthap.
            min_total_distance = minDist;
            // Copying current into last makes this coordinate's slots the predecessors for the
            // next one.
            bh.storeDist();
            bh.storeHaps();
            bh.storeBases();
        }//end for

        totalbases = bh.last_bases_compared[minIndex];
        if (debug) {
            System.out.println(">Double Het Min Dist: " + min_total_distance + "\n>Bases Compared: " + totalbases);
        }

        // Each pairing on the winning chain adds one name per side, second-side ids negated back,
        // e.g. -4 becomes HapB|4.
        if (bh.best_haps[minIndex] != null) {
            for (int k = 0; k < bh.best_haps[minIndex].size(); k++) {
                int[] index = bh.best_haps[minIndex].get(k);
                String hapidA = HapA+"|"+index[0];
                String hapidB = HapB+"|"+(index[1]*-1);
                if(!alleles[0].containsKey(hapidA)){
                    alleles[0].put(hapidA, hapidA);
                }
                if(!alleles[1].containsKey(hapidB)){
                    alleles[1].put(hapidB, hapidB);
                }
                if (debug) {
                    System.out.println(">haplotypes: " + index[0] + "\t" + index[1]);
                }
            }
        }

        if (debug) {
            System.out.println(">haplotypes: " + bh.curr_haps[minIndex][0] + "\t" + bh.curr_haps[minIndex][1]);
        }
        // The winning slot's own pairing is added too; a zero on either side, as in the default
        // {0,0} when nothing was scored, adds nothing.
        if (bh.curr_haps[minIndex][0] != 0 && bh.curr_haps[minIndex][1] != 0) {
            String hapidA = HapA+"|"+bh.curr_haps[minIndex][0];
            String hapidB = HapB+"|"+bh.curr_haps[minIndex][1]*-1;
            if(!alleles[0].containsKey(hapidA)){
                alleles[0].put(hapidA, hapidA);
            }
            if(!alleles[1].containsKey(hapidB)){
                alleles[1].put(hapidB, hapidB);
            }
        }
        // A minimum left at Integer.MAX_VALUE by failed linking, or one below zero after adding to
        // it, is reported as 0.
        if (min_total_distance == Integer.MAX_VALUE) {
            min_total_distance = 0;
        } else if (min_total_distance < 0) {
            min_total_distance = 0;
        }
        return new int[]{min_total_distance, totalbases};
    }

    // -------------------------------------------------------------------------------------

    private void link2besthap(BestHap bh, int dist_strand, int cluster, int cluster2, int mismatch) {
        // Extends slot dist_strand with the previous slot giving the lowest mismatch +
        // best_dist[i] among slots passing checkPaired; ties keep the earlier slot. With mismatch
        // 2, best_dist {5,1,3,7} and only slots 1 and 2 compatible, slot 1 wins with distance 3.
        // If none pass, minDist stays Integer.MAX_VALUE and slot 0 is used.
        int minIndex = 0, minDist = Integer.MAX_VALUE;
        for (int i = 0; i < bh.best_dist.length; i++) {

            int dist = mismatch + bh.best_dist[i];
            if (dist < minDist && this.checkPaired(cluster, cluster2, bh.last_haps[i])) {
                minDist = dist;
                minIndex = i;
            }
        }
        if (debug) {
            System.out.println(">best: " + minDist + " " + dist_strand + "\t" + cluster + " " + cluster2 + " " + bh.last_haps[minIndex][0] + " " + bh.last_haps[minIndex][1]);
        }

        // The chosen slot's chain is copied into this slot as a new list whose int[] entries are
        // shared; when the slot links to itself its own list is extended in place.
        if (dist_strand != minIndex) {
            bh.best_haps[dist_strand] = new ArrayList<int[]>();
            for (int i = 0; i < bh.best_haps[minIndex].size(); i++) {
                bh.best_haps[dist_strand].add(bh.best_haps[minIndex].get(i));
            }
        }

        // The predecessor pairing is appended unless the chain already ends with the same
        // first-side cluster, so a run through one cluster stays one entry.
        if (bh.best_haps[dist_strand].isEmpty()) {
            bh.best_haps[dist_strand].add(new int[]{bh.last_haps[minIndex][0], bh.last_haps[minIndex][1]});
        } else if (bh.best_haps[dist_strand].get(bh.best_haps[dist_strand].size() - 1)[0] != bh.last_haps[minIndex][0]) {
            bh.best_haps[dist_strand].add(new int[]{bh.last_haps[minIndex][0], bh.last_haps[minIndex][1]});
        }

        bh.dist[dist_strand] = minDist;
        // Bases accumulate along the chain, while dist is replaced by the linked total.
        bh.bases_compared[dist_strand] += bh.last_bases_compared[minIndex];
    }

// -------------------------------------------------------------------------------------
    private boolean checkPaired(int cluster, int cluster2, int[] prev) {
        // Decides whether previous pairing prev may precede (cluster, cluster2): both prev
        // clusters need partners, and neither partner may equal either current cluster. With 3<->5
        // and -2<->-4 paired, prev {3,-2} rejects (5,-6), since 5 is 3's partner, and accepts
        // (7,-6). The Integer partners are unboxed for the != tests, so ids compare by value.
        boolean paired = false;
        if (!pairedclusters.containsKey(prev[0]) && !pairedclusters.containsKey(prev[1])) {
            return false;
        }

        if (pairedclusters.get(prev[0]) == null || pairedclusters.get(prev[1]) == null) {
            return false;
        }

        if (pairedclusters.get(prev[0]) != cluster && pairedclusters.get(prev[0]) != cluster2
                && pairedclusters.get(prev[1]) != cluster
                && pairedclusters.get(prev[1]) != cluster2) {
            return true;
        }
        return paired;
    }

    // -------------------------------------------------------------------------------------

    private void calculateDistance(int doubleHetMinDist, int doubleHetBases) {

        // Adds single-side evidence to the double-het result and prints the summary. total starts
        // at the double-het bases compared and gains one per scored coordinate; errors are
        // homozygous mismatches plus half the summed per-cluster het misses plus doubleHetMinDist.
        int total = doubleHetBases;
        int mismatches = 0;
        Map<Integer, Integer> usedIndex = new HashMap<Integer, Integer>();
        //extract homozygous sites
        homloop:
        for (int i = 0; i <= maxCoor; i++) {
            if (doublehet_indices.containsKey(i)) {
                continue;
            }

            // Homozygous in both: one base compared, one mismatch if the bases differ.
            if (hom1.containsKey(i) && hom2.containsKey(i)) {
                if (usedIndex.containsKey(i)) {
                    continue;
                }

                total++;
                if (convertAA(hom1.get(i)) != convertAA(hom2.get(i))) {
                    mismatches++;
                }
                usedIndex.put(i, i);

            } else if (hom1.containsKey(i) && het2.containsKey(i)) {
                if (usedIndex.containsKey(i)) {
                    continue;
                }

                // Homozygous in the first input, heterozygous in the second: each cluster's count
                // in het2 rises when its base differs from the homozygous base. Reaching a
                // doublehet cluster jumps to the next coordinate, leaving total unchanged for this
                // one.
                Map<Integer, Object[]> h = het2.get(i);
                List<Integer> cluster_ids = new ArrayList<Integer>();
                for (int cluster : h.keySet()) {
                    if (doublehet.containsKey(cluster)) {
                        continue homloop;
                    }
                    cluster_ids.add(cluster);

                    Object[] data = h.get(cluster);
                    char c_het = data[0].toString().charAt(0);
                    int misses = Integer.valueOf(data[1].toString());
                    if (convertAA(c_het) != convertAA(hom1.get(i))) {
                        misses++;
                    }

                    data[1] = misses;
                }

                total++;
                usedIndex.put(i, i);
                // Expects at least two clusters here, since get(1) reads the second id; partners
                // already set by double-het scoring are kept.
                if (!pairedclusters.containsKey(cluster_ids.get(0))) {
                    pairedclusters.put(cluster_ids.get(0), cluster_ids.get(1));
                }
                if (!pairedclusters.containsKey(cluster_ids.get(1))) {
                    pairedclusters.put(cluster_ids.get(1), cluster_ids.get(0));
                }
            } else if (hom2.containsKey(i) && het1.containsKey(i)) {
                if (usedIndex.containsKey(i)) {
                    continue;
                }

                // Mirror case: homozygous in the second input, so the miss counts land in het1's
                // entries.
                Map<Integer, Object[]> h = het1.get(i);
                List<Integer> cluster_ids = new ArrayList<Integer>();
                for (int cluster : h.keySet()) {
                    if (doublehet.containsKey(cluster)) {
                        continue homloop;
                    }
                    cluster_ids.add(cluster);

                    Object[] data = h.get(cluster);
                    char c_het = data[0].toString().charAt(0);
                    int misses = Integer.valueOf(data[1].toString());
                    if (convertAA(c_het) != convertAA(hom2.get(i))) {
                        misses++;
                    }

                    data[1] = misses;
                }
                total++;
                usedIndex.put(i, i);
                if (!pairedclusters.containsKey(cluster_ids.get(0))) {
                    pairedclusters.put(cluster_ids.get(0), cluster_ids.get(1));
                }
                if (!pairedclusters.containsKey(cluster_ids.get(1))) {
                    pairedclusters.put(cluster_ids.get(1), cluster_ids.get(0));
                }
            }
        }//end for
        int totalHetMisses = 0;

        // For each first-side cluster, sums the counts of the first two clusters, in map order, at
        // every coordinate it covers. A het coordinate lies in the lists of both its clusters, so
        // it is summed twice, which the halving below undoes. A site with clusters 3 and 5
        // counting 1 and 0 adds min(1,0) = 0 from each list.
        for (int clustid : haps1.keySet()) {

            List<Integer> seqids = haps1.get(clustid);
            int[] miss = new int[2];
            int[] cluster_ids = new int[2];
            for (int id : seqids) {
                int missItor = 0;
                Map<Integer, Object[]> h = het1.get(id);
                for (int cluster : h.keySet()) {
                    Object[] data = h.get(cluster);
                    // cluster_ids ends with the ids from the last coordinate visited.
                    cluster_ids[missItor] = cluster;
                    miss[missItor++] += Integer.valueOf(data[1].toString());
                    if (missItor == 2) {
                        break;
                    }
                }
            }

            totalHetMisses += Math.min(miss[0], miss[1]);
            // Names the cluster with fewer misses, ties going to the first, once at least one miss
            // exists; with no misses nothing is added. Misses {0,2} name cluster_ids[0].
            if (miss[0] <= miss[1] && miss[1] > 0) {
                String hapidA = HapA+"|"+cluster_ids[0];
                if(!alleles[0].containsKey(hapidA)){
                    alleles[0].put(hapidA, hapidA);
                }
            } else if (miss[0] >= miss[1] && miss[0] > 0) {
                String hapidA = HapA+"|"+cluster_ids[1];
                 if(!alleles[0].containsKey(hapidA)){
                    alleles[0].put(hapidA, hapidA);
                }
            }
        }

        // Same tally for second-side clusters; names are built with the ids negated back to their
        // input values.
        for (int clustid : haps2.keySet()) {
            List<Integer> seqids = haps2.get(clustid);
            int[] miss = new int[2];
            int[] cluster_ids = new int[2];

            for (int id : seqids) {
                int missItor = 0;
                Map<Integer, Object[]> h = het2.get(id);
                for (int cluster : h.keySet()) {
                    Object[] data = h.get(cluster);
                    cluster_ids[missItor] = cluster;
                    miss[missItor++] += Integer.valueOf(data[1].toString());
                    if (missItor == 2) {
                        break;
                    }
                }
            }
            totalHetMisses += Math.min(miss[0], miss[1]);
            if (miss[0] <= miss[1] && miss[1] > 0) {
                String hapidB = HapB+"|"+(cluster_ids[0]*-1);
                if(!alleles[1].containsKey(hapidB)){
                    alleles[1].put(hapidB, hapidB);
                }
            } else if (miss[0] >= miss[1] && miss[0] > 0) {
                String hapidB = HapB+"|"+(cluster_ids[1]*-1);
                if(!alleles[1].containsKey(hapidB)){
                    alleles[1].put(hapidB, hapidB);
                }
            }
        }

        // Integer division drops an odd remainder, e.g. 5 becomes 2.
        totalHetMisses /= 2;
        // Percent rounded to two decimals: 3 errors over 200 bases gives round(150.0) / 100 = 1.5.
        // With total 0 and no errors, 0.0 / 0.0 is NaN and Math.round returns 0, so the rate
        // prints 0.0.
        double ErrorRate = (Math.round(10000.0 * ((double) (mismatches + totalHetMisses + doubleHetMinDist) / (double) total))) / 100.0;
        // Prints the text before the first dot of HapA and after the last dot of each id; an id
        // without a dot prints whole in both places.
        String[] tokensA = HapA.split("\\.");
        String[] tokensB = HapB.split("\\.");

        if(print){
        // Columns: sample part, first id tail, second id tail, total errors, error rate,
        // homozygous mismatches, het misses, double-het distance, bases compared.
        System.out.println(tokensA[0] + "\t"
                + tokensA[tokensA.length - 1]
                + "\t"
                + tokensB[tokensB.length - 1]
                + "\t"
                + (mismatches + totalHetMisses + doubleHetMinDist) + "\t" + ErrorRate + "\t" + mismatches + "\t" + totalHetMisses + "\t" + doubleHetMinDist + "\t" + total);
        }
    }

    // -------------------------------------------------------------------------------------

    private char convertAA(char c) {
        // Identity mapping; every base comparison goes through it, so changing it changes all of
        // them.
        return c;
    }

    // -------------------------------------------------------------------------------------

    private void printAlleles(){
        // Prints every collected allele name, first side then second, each in hash-map order.
        for(String hapidA : alleles[0].keySet()){
            System.out.println(alleles[0].get(hapidA));
        }
        for(String hapidB : alleles[1].keySet()){
            System.out.println(alleles[1].get(hapidB));
        }
    }
     /**
      * Returns the field array itself; runGarnoTia puts new maps into this same array, so a caller
      * holding it sees the latest run's results.
      */
     public Map<String,String>[] getAlleles(){
         return alleles;
     }
    // -------------------------------------------------------------------------------------
    public Map<Integer, Integer> getPairedClusters() {
        // Returns the live partner map, which is not cleared between runs.
        return this.pairedclusters;
    }

    // -------------------------------------------------------------------------------------
    private class BestHap {

        /**
         * Four-slot scoring state, one slot per cluster pairing at a coordinate: dist, curr_haps
         * and bases_compared hold the coordinate being scored; best_dist, last_haps and
         * last_bases_compared hold the previous one; best_haps holds each slot's linked chain of
         * pairings.
         */
        int[] dist = new int[4];
        int[] best_dist = new int[4];
        int[][] curr_haps = new int[4][2];
        int[][] last_haps = new int[4][2];
        int[] bases_compared = new int[4];
        int[] last_bases_compared = new int[4];
        /**
         * A null entry marks a slot that has never been scored; calculateDoubleHetDistance creates
         * the list on first use.
         */
        List<int[]>[] best_haps = new ArrayList[4];

        /**
         * Run together with storeHaps and storeBases after each coordinate, turning its results
         * into the predecessors for the next.
         */
        private void storeDist() {
            for (int i = 0; i < 4; i++) {
                best_dist[i] = dist[i];
            }
        }

        /**
         * Copies row references, so last_haps shares rows with curr_haps; this holds because
         * curr_haps rows are replaced with new arrays rather than edited.
         */
        private void storeHaps() {
            for (int i = 0; i < 4; i++) {
                last_haps[i] = curr_haps[i];
            }
        }

        private void storeBases() {
            for (int i = 0; i < 4; i++) {
                last_bases_compared[i] = bases_compared[i];
            }
        }
    }
}
