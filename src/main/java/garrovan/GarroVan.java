/*
 * Calls two haplotypes from per-read base calls of aligned reads and writes their differing bases
 * or amino acids next to a shared consensus. loadContigs fills per-position and per-read maps from
 * tab-separated lines. findHaplotypes calls a majority consensus, marks positions whose variant
 * code names the majority base, and has freqCluster count which alleles the same reads carry at
 * other variant positions. cutFreqs keeps links that a chi-square test finds significant, drops
 * positions caught in contradicting links and grows clusters of linked alleles; findBestContigs
 * keeps non-overlapping clusters and adds each one's complement. print then writes haplotype and
 * consensus lines into string_output, and since the input maps are fields that are never cleared,
 * each instance serves one input.
 */
package garrovan;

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

import org.biojava3.core.sequence.DNASequence;
import org.biojava3.core.sequence.ProteinSequence;
import org.biojava3.core.sequence.RNASequence;
import org.biojava3.core.sequence.transcription.Frame;

public class GarroVan {

    /**
     * Per 0-based position, one {base, read id} pair for each read seen there; dupseqid keeps a
     * read from being listed twice at one position.
     */
    private Map<Integer, List<Object[]>> coors = new HashMap<Integer, List<Object[]>>();
    /**
     * Linked-allele clusters, held as an identity set: Cluster does not override equals or
     * hashCode, so every key is a distinct object.
     */
    private Map<Cluster, Cluster> clusters = new HashMap<Cluster, Cluster>();

    /**
     * Variant positions, each mapped to itself as a set. A position is added when its majority
     * base is one of its code's two bases and the first base of that pair has more reads than all
     * bases outside the pair together.
     */
    private Map<Integer, Integer> variants = new HashMap<Integer, Integer>();
    /**
     * Holds the same positions as variants, as a second set.
     */
    private Map<Integer, Integer> original_vars = new HashMap<Integer, Integer>();
    /**
     * Per variant position, each of its two bases mapped to the other. For example, code R maps A
     * to G and G to A. It is used to flip alleles for complements and to test that a read's base
     * belongs to the pair.
     */
    private Map<Integer, Map<Character, Character>> get_variants = new HashMap<Integer, Map<Character, Character>>();
    /**
     * Per position, the clusters holding an allele there; print reports a position only when it
     * ends up with exactly two.
     */
    private Map<Integer, Map<Cluster, Cluster>> variant_clusters = new HashMap<Integer, Map<Cluster, Cluster>>();

    /**
     * Per position, the read ids already added to coors, kept as a set.
     */
    private Map<Integer, Map<Integer, Integer>> dupseqid = new HashMap<Integer, Map<Integer, Integer>>();
    /**
     * The first variant code other than '-' seen at each position.
     */
    private Map<Integer, Character> var_chars = new HashMap<Integer, Character>();
    /**
     * Maps the key "pos_base" of a variant allele to counts keyed "otherPos_otherBase", one count
     * per read carrying both; filled by freqCluster.
     */
    private Map<String, Map<String, Integer>> freqclust = new HashMap<String, Map<String, Integer>>();
    /**
     * Per variant position, the alleles seen on reads that are linked to some other variant;
     * cutFreqs excludes positions with fewer than two.
     */
    Map<Integer, Map<Character, Character>> checkBoth = new HashMap<Integer, Map<Character, Character>>();
	/**
	 * Positions left out of clustering: those showing one linked allele, and those in a
	 * non-significant link. A position leaves again when a significant link joins it to a cluster.
	 */
	private Map<Integer, Integer> excluded_vars = new HashMap<Integer, Integer>();
	/**
	 * Per read id, maps position to base for each line whose variant code is not '-'; the first
	 * base seen at a position is kept.
	 */
	private Map<Integer, Map<Integer, Character>> seq_variants = new HashMap<Integer, Map<Integer, Character>>();

    
    /**
     * Majority base per position, or '-' where no call is made, which includes every variant
     * position.
     */
    private char[] consensus;
    /**
     * Largest 0-based position read; it sets the length of consensus.
     */
    private int maxCoor = 0;
    /**
     * When true, print translates codons to amino acids; otherwise it writes single bases.
     */
    public boolean printProtein = true;
    /**
     * When true, the first three positions get no consensus call and no variant.
     */
    public boolean ORF = true;
    /**
     * When true, print echoes each output line to standard output as well as to string_output.
     */
    public boolean printToConsole = true;
    /**
     * Rows of {header, haplotype number, position, base} built by the launch methods from
     * string_output.
     */
    private List<Object[]> output = new ArrayList<Object[]>();
    private boolean debug = false;
    /**
     * Header column of the last input line read; it prefixes every output line.
     */
    private String header = new String();
    /**
     * Distinct read ids, kept as a set; main's summary uses its size.
     */
    private Map<Integer, Integer> readCount = new HashMap<Integer, Integer>();
    /**
     * errors[0] counts reads in called columns that have no variant code, and errors[1] counts
     * those among them that differ from the majority base. errors[1] / errors[0] is therefore the
     * mismatch rate that main prints.
     */
    private double[] errors = new double[2];
    /**
     * Counts non-empty lines read across all instances, since the field is static.
     */
    private static int lineCount = 0;
    /**
     * Tab-separated output lines built by print; the launch and run methods return this text or
     * parse it.
     */
    private StringBuilder string_output = new StringBuilder();
    /**
     * A column whose majority base has fewer reads than this gets no consensus call.
     */
    private int minHomThresh = 3;
    /**
     * A column whose majority base holds less than this fraction of the column's reads gets no
     * consensus call; for example, 7 of 10 reads is 0.70 and fails.
     */
    private double minHomFrac = 0.80;
    
    
    
    /**
     * Reads from the file named by the first argument, or from standard input when no argument is
     * given, and runs the pipeline with console output. A second argument of "1" chooses amino
     * acids and any other value chooses bases; without a second argument the default is amino
     * acids.
     */
    public static void main(String args[]) {
        
        long startTime = System.currentTimeMillis();
        
        GarroVan hp = new GarroVan();
        
        if (args.length > 1) {
            
            hp.printProtein = args[1].equals("1");
            
        }
        
        if (args.length > 0) {
            
            hp.loadContigs(args[0], true, "");
            
        } else {
            
            hp.loadContigs("", false, "");
            
        }
        
        hp.findHaplotypes();
        
        hp.print();
        
        
        // The summary appears only with at least 20 distinct reads and at least one variant; the
        // error rate is the mismatch fraction gathered in errors.
        if (hp.readCount.size() >= 20 && hp.variants.size() > 0) {
            
            System.out.println(">Reads\t" + hp.readCount.size());
            System.out.println(">Variants\t" + hp.variants.size());
            System.out.println(">Error Rate\t" + (hp.errors[1] / hp.errors[0]));
            
        }   
        
    }
    
    
    /**
     * Runs the pipeline on inputString, reading standard input instead when it is empty, and
     * splits each line of string_output into header, haplotype number, position and base as four
     * strings. print also echoes to the console here, because printToConsole stays true unless
     * runGarroVan cleared it.
     */
    public List<Object[]> launchGarroVan(String inputString) {
        
       
        loadContigs("", false, inputString);
        
        findHaplotypes();
        
        print();
        
                
        // string_output and output both keep the results of earlier runs on this instance, so a
        // second call also returns the old rows.
        BufferedReader bf = new BufferedReader(new StringReader(string_output.toString()));
        String line = new String();
        
        try {
            
            while((line = bf.readLine()) != null) {
                
                String tokens[] = line.split("\t");
                
                output.add(new Object[] {tokens[0], tokens[1], tokens[2], tokens[3]});
                
            }             
            
        } catch(IOException err) {
            System.out.println(err.getStackTrace());
            System.err.println(err);
        }
        
        return output;
        
    }
    
    
    /**
     * Does the same as launchGarroVan.
     */
    public List<Object[]> launchGarroVan2(String inputString) {
        
    
        loadContigs("", false, inputString);
        
        findHaplotypes();
        
        print();
        
                
        BufferedReader bf = new BufferedReader(new StringReader(string_output.toString()));
        String line = new String();
        
        try {
            
            while((line = bf.readLine()) != null) {
                
                String tokens[] = line.split("\t");
                
                output.add(new Object[] {tokens[0], tokens[1], tokens[2], tokens[3]});
                
            }           
            
        } catch(IOException err) {
            System.out.println(err.getStackTrace());
            System.err.println(err);
        }
        
        return output;
        
    }
    
      /**
       * Runs the pipeline on inputString without echoing output lines and returns the
       * tab-separated text; doprotein chooses amino acid or base output. An empty inputString
       * makes loadContigs read standard input, and findHaplotypes still prints its progress ruler.
       */
      public String runGarroVan(String inputString, boolean doprotein) {
        
       
        if (doprotein) {
            
            printProtein = true;
            
        } else {
            
            printProtein = false;
        
        }
        
        printToConsole = false;
        
        loadContigs("", false, inputString);
        
        findHaplotypes();
        
        print();
        
                
        return string_output.toString();
        
    }
    
      
    /**
     * Reads lines from the file when readFromFile is set, otherwise from inputString, or from
     * standard input when inputString is empty. For example, the line "5\tA\t12\tgeneX\tR" gives
     * position 4, base A, read 12, header geneX and code R. A read error is printed, and the lines
     * read before it stay loaded.
     */
    private void loadContigs(String file, boolean readFromFile, String inputString) {
        
        String line = new String();
        int coord = 0;
        char c = 'X';
        int id = 0;
        String seq = new String();
        char v = '-';
        try {
        
            BufferedReader bf = new BufferedReader(readFromFile ? new FileReader(file) : (inputString.length() == 0 ?  new InputStreamReader(System.in) : new StringReader(inputString)));

            // Tab-separated columns: coordinate, base, read id, header, variant code
            while ((line = bf.readLine()) != null) {

                // Empty lines are skipped before lineCount is counted.
                if (line.length() == 0) {

                    continue;

                }

                GarroVan.lineCount++;

                StringBuilder sb = new StringBuilder();
                int itor = 0;
                // Fields before each tab are assigned in order, and the text after the fourth tab
                // stays in sb as the variant code. A field missing from a line keeps the previous
                // line's value, because these locals live outside the loop.
                for (int i = 0; i < line.length(); i++) {

                    if (line.charAt(i) == '\t') {

                        switch (++itor) {

                            case 1:
                                coord = Integer.parseInt(sb.toString());
                                break;
                            case 2:
                                c = sb.charAt(0);
                                break;
                            case 3:
                                id = Integer.parseInt(sb.toString());
                                break;
                            case 4:
                                seq = sb.toString();
                                break;

                        }

                        sb = new StringBuilder();

                    } else {

                        sb.append(line.charAt(i));

                    }

                }

                // A line that ends in a tab has no code and is skipped.
                if (sb.length() == 0) {

                    continue;

                }

                v = sb.charAt(0);

                // Input positions count from 1; everything below counts from 0.
                coord--;

                if (coord > maxCoor) {

                    maxCoor = coord;

                }

                List<Object[]> a = new ArrayList<Object[]>();

                // The list is taken out and put back below, so the same list object stays under
                // the key.
                if (coors.containsKey(coord)) {

                    a = coors.remove(coord);

                }

                Map<Integer, Integer> temp = new HashMap<Integer, Integer>();

                if (dupseqid.containsKey(coord)) {

                    temp = dupseqid.get(coord);

                }

                if (!this.readCount.containsKey(id)) {

                    this.readCount.put(id, id);

                }
                
                // Only the first code other than '-' at a position is kept; a later, different
                // code there is ignored.
                if (!var_chars.containsKey(coord)&&v!='-') {
                    
                    var_chars.put(coord, v);
                    
                }

                // Only lines carrying a code feed the read's variant profile, which freqCluster
                // reads later.
                if(v!='-') {

                    Map<Integer, Character> var_ids = new HashMap<Integer, Character>();
                       
                    if (seq_variants.containsKey(id)) {
                        
                        var_ids = seq_variants.remove(id);
                        
                    }
                    
                    if(!var_ids.containsKey(coord)) {
                        
                        var_ids.put(coord, c);
                        
                    }
                    
                    seq_variants.put(id, var_ids);
                
                }
                
                
                // Overwritten on each line, so the last line's header is used for all output.
                header = seq;

                // A read gives one base per position; a second line for the same read and position
                // is dropped.
                if (!temp.containsKey(id)) {

                    a.add(new Object[]{c, id});

                    temp.put(id, id);

                }

                dupseqid.put(coord, temp);

                coors.put(coord, a);


            }
            
            if (readFromFile) {
                
                bf.close();
                
            }
            
        } catch(IOException err) {
            System.out.println(err.getStackTrace());
            System.err.println(err);
        }
        
    }
    
    /**
     * Calls consensus bases column by column from coors and marks variant positions. It then runs
     * freqCluster on each stored variant column and finally cutFreqs. It must run after
     * loadContigs, which sets maxCoor and the maps read here.
     */
    private void findHaplotypes() {
        
        consensus = new char[maxCoor + 1];
        boolean het = false;
        int hap1,hap2;
        int[] hapIndices;
        List<Object[]> storeHetData = new ArrayList<Object[]>();
        // Ten-column ruler that the stars below fill as positions are processed.
        System.out.println("running...\n          |100%");
        for (int i=0;i<=maxCoor;i++) {
            
            // Prints about ten stars to fill the ruler. Example: maxCoor 50 gives a star at 0, 5,
            // ..., 50.
            if (Math.floor(i % (maxCoor / 10.0)) == 0) {
                
                System.out.print("*");
                
            }
            
            consensus[i] = '-';
            
            // With ORF set, the positions of the first codon are left uncalled.
            if (i < 3 && ORF) {
                
                continue;
                
            }
            
            // Read ids per base, indexed as getBase maps them: 0 A, 1 T, 2 C, 3 G. Reads with any
            // other character count toward columnSize only.
            List<Integer>[] matches = new ArrayList[4];
            
            for (int j=0;j<matches.length;j++) {
                
                matches[j] = new ArrayList<Integer>();
                
            }
            
            if (coors.containsKey(i)) {
                
                
                List<Object[]> a = coors.get(i);
                
                for (int j=0;j<a.size();j++) {
                    
                    Object[] o = a.get(j);
                    
                    switch (o[0].toString().charAt(0)) {
                            
                        case 'A':
                            matches[0].add(Integer.valueOf(o[1].toString()));
                            break;
                        case 'T':
                            matches[1].add(Integer.valueOf(o[1].toString()));
                            break;
                        case 'C':
                            matches[2].add(Integer.valueOf(o[1].toString()));
                            break;
                        case 'G':
                            matches[3].add(Integer.valueOf(o[1].toString()));
                            break;
                        default:
                            
                    }
                    
                }
                
                // columnSize counts every read at the position, including reads whose base is not
                // A, T, C or G.
                int columnSize = a.size();
                
                het = false;
                int maxFreq = 0;
                int maxIndex = -1;
                int tieIndex = -1;
                hap1 = -1;
                hap2 = -1;
                
                // Picks the first base with the largest count. tieIndex records a base equal to
                // the running maximum, and the tie check below compares final counts, so only a
                // real tie blanks the call. Example: counts A 5, T 5, C 0, G 0 give maxIndex 0 and
                // tieIndex 1, so the call is '-'; counts A 3, T 0, C 7 give maxIndex 2 and no tie.
                for (int j=0;j<matches.length;j++) {
                
                                
                    if (matches[j].size() > maxFreq) {
                        
                        maxFreq = matches[j].size();
                        maxIndex = j;
                        
                    } else if (matches[j].size() == maxFreq) {
                        
                        tieIndex = j;
                        
                    }
                    
                }
                
                // Columns without a single A, T, C or G read are skipped and not stored.
                if (maxIndex != -1) {
                    
                    
                    // A variant code makes the column a candidate. het is true only when the
                    // majority base is one of the code's two bases; otherwise the majority base is
                    // called as usual.
                    if (var_chars.containsKey(i)) {
                        
                        het = matchNucCode(getBase(maxIndex), var_chars.get(i));
                        
                        if (het) {
                            
                            if (debug) {
                                
                                System.out.println("$ "+i+" "+getBase(maxIndex));
                             
                            }
                            
                        
                            hapIndices = getNucCodeIndex(var_chars.get(i));

                            hap1 = hapIndices[0];
                            hap2 = hapIndices[1];
                            
                            
                            // diff counts the reads at this column that carry neither base of the
                            // pair. Example: with code R (A and G) and 12 reads split 6 A, 4 G and
                            // 2 other, diff is 2 and 6 > 2, so the position becomes a variant.
                            // With 2 A, 2 G and 8 reads of other characters, 2 <= 8 and the column
                            // is dropped.
                            int diff = columnSize - matches[hap1].size() - matches[hap2].size();
                
                            consensus[i] = '-';
                            
                            if (matches[hap1].size() <= diff) {
                                
                                consensus[i] = '-';
                                
                                // continue skips the threshold checks and storeHetData, so a weak
                                // candidate gets neither a call nor a variant.
                                continue;
                                
                            } else {
                            
                        
                                variants.put(i, i);
                                original_vars.put(i, i);

     
                                // Each base of the pair maps to the other, so
                                // get_variants.get(i).get(b) gives the alternative to b.
                                Map<Character, Character> store_vars_temp = new HashMap<Character, Character>();
                                
                                store_vars_temp.put(getBase(hap1), getBase(hap2));
                                store_vars_temp.put(getBase(hap2), getBase(hap1));

                                get_variants.put(i, store_vars_temp);
                             
                            }
                            
                            
                            
                        } else {
                            
                            // The majority base is not in the code's pair, so the code is ignored
                            // and the base is called.
                            consensus[i] = getBase(maxIndex);
                            
                        }
                        
                        if (debug) {
                        
                            System.out.println("$$ "+i+" "+getBase(maxIndex)+" "+var_chars.get(i)+" "+hap1+" "+hap2+" "+matches[hap1].size()+" "+matches[hap2].size());
                        
                        }

                        
                        
                    } else {
                        
                        // Only columns without a variant code feed the error estimate, whether or
                        // not the call survives the thresholds below.
                        errors[0]+=columnSize;
                        errors[1]+=columnSize-matches[maxIndex].size();
                    
                        consensus[i] = getBase(maxIndex);
                        
                    }
                    
                  
                    // These checks can only blank a call; a variant column keeps '-' either way.
                    if (matches[maxIndex].size() < this.minHomThresh ) {
                    
                        consensus[i] = '-';
                    
                    }
                    
                    if (((double)matches[maxIndex].size()/(double)columnSize) < this.minHomFrac) {
                        
                        consensus[i] = '-';
                        
                    }
                    
                    if (tieIndex > -1 && matches[maxIndex].size() == matches[tieIndex].size()) {
                        
                        consensus[i] = '-';
                        
                    }
                    
                    // Every stored column keeps its read lists, so freqCluster runs only once all
                    // variants are known; it needs a complete get_variants to judge links to later
                    // positions.
                    storeHetData.add(new Object[]{i, het, a, hap1, hap2, matches});
                    
                  
                    
                }
                
            }
            
        }
        
        
        // Only stored columns that became variants are passed on.
        for (Object[] data : storeHetData) {
            
            if (get_variants.containsKey(Integer.valueOf(data[0].toString()))) {
                
                freqCluster(Integer.valueOf(data[0].toString()), (boolean)data[1], (List<Object[]>)data[2], Integer.valueOf(data[3].toString()), Integer.valueOf(data[4].toString()), (List<Integer>[])data[5]);
                        
            }
            
        }
        
        cutFreqs();
        
    }
    
   
    /**
     * When het is true, takes each read supporting either base at variant i and counts the allele
     * that read carries at every other variant position where its base belongs to that position's
     * pair. Example: reads 7 and 9 carry A at 10 and G at 25, so processing 10 sets
     * freqclust["10_A"]["25_G"] to 2, and processing 25 sets freqclust["25_G"]["10_A"] to 2. Each
     * linked allele is also noted in checkBoth.
     */
    private void freqCluster(int i, boolean het, List<Object[]> a, int hap1, int hap2, List<Integer>[] matches) {
        
        if (het) {

            String code1 = i + "_" + getBase(hap1);
            String code2 = i + "_" + getBase(hap2);

            for (int k=0;k<matches[hap1].size();k++) {

                int seqid = matches[hap1].get(k);

                // The map is taken out and put back for each read, so the counts from all reads at
                // this allele add up.
                Map<String, Integer> store_freqs = new HashMap<String, Integer>();

                if (freqclust.containsKey(code1)) {

                    store_freqs = freqclust.remove(code1);

                }

                for (int pos : seq_variants.get(seqid).keySet()) {

                    // Links to i itself, to positions that are not variants, and to bases outside
                    // a position's pair are not counted.
                    if (pos == i || !get_variants.containsKey(pos) || !get_variants.get(pos).containsKey(seq_variants.get(seqid).get(pos))) {
                        
                        continue;
                        
                    }

                    Map<Character, Character> tmp = new HashMap<Character, Character>();

                    // checkBoth gathers, per linked position, the set of alleles that reads showed
                    // there.
                    if (!checkBoth.containsKey(pos)) {

                        tmp.put(seq_variants.get(seqid).get(pos), seq_variants.get(seqid).get(pos));

                        checkBoth.put(pos, tmp);

                    } else {

                        tmp = checkBoth.remove(pos);

                        if (!tmp.containsKey(seq_variants.get(seqid).get(pos))) {

                            tmp.put(seq_variants.get(seqid).get(pos), seq_variants.get(seqid).get(pos));

                        }

                        checkBoth.put(pos, tmp);

                    }

                    String code3 = pos + "_" + seq_variants.get(seqid).get(pos);

                    int count = 0;

                    if (store_freqs.containsKey(code3)) {

                        count = store_freqs.remove(code3);

                    }

                    count++;

                    store_freqs.put(code3, count);


                }


                freqclust.put(code1, store_freqs);

            }


            // Repeats the same counting for the reads carrying the second base.
            for (int k=0;k<matches[hap2].size();k++) {

                int seqid = matches[hap2].get(k);


                Map<String, Integer> store_freqs = new HashMap<String, Integer>();

                if (freqclust.containsKey(code2)) {

                    store_freqs = freqclust.remove(code2);

                }


                for (int pos : seq_variants.get(seqid).keySet()) {


                    if (pos == i || !get_variants.containsKey(pos) || !get_variants.get(pos).containsKey(seq_variants.get(seqid).get(pos))) {

                        continue;


                    }

                    Map<Character, Character> tmp = new HashMap<Character, Character>();

                    if (!checkBoth.containsKey(pos)) {

                        tmp.put(seq_variants.get(seqid).get(pos), seq_variants.get(seqid).get(pos));

                        checkBoth.put(pos, tmp);

                    } else {

                        tmp = checkBoth.remove(pos);

                        if (!tmp.containsKey(seq_variants.get(seqid).get(pos))) {

                            tmp.put(seq_variants.get(seqid).get(pos), seq_variants.get(seqid).get(pos));

                        }

                        checkBoth.put(pos, tmp);

                    }

                    String code3 = pos + "_" + seq_variants.get(seqid).get(pos);
                    int count = 0;

                    if (store_freqs.containsKey(code3)) {

                        count = store_freqs.remove(code3);

                    }

                    count++;

                    store_freqs.put(code3, count);

                }


                freqclust.put(code2, store_freqs);

            }    
                
        }
        
    }

    
    
    /**
     * Turns allele link counts into clusters of linked alleles. It regroups freqclust by source
     * allele and target position, then tests per group whether the reads favour one target base.
     * Positions in contradicting significant links are dropped, and the remaining significant
     * links are merged into clusters in order of p-value. Any exception in this work is printed,
     * and findBestContigs still runs on what was built.
     */
    private void cutFreqs() {
        
        Map<Integer,Integer> skipVars = new HashMap<Integer,Integer>();
        Map<String,String> skipVars2 = new HashMap<String,String>();
        
        for (int index: checkBoth.keySet()){
					
			
        	// A position where linked reads showed only one allele cannot separate two haplotypes,
        	// so it is excluded and skipped.
        	if (checkBoth.get(index).size()<2){
		
			
				excluded_vars.put(index, index);
				skipVars.put(index, index);
						
       		}
	
		}
        
        try {
        
            // storeByID maps "srcPos_srcBase_tgtPos" to counts per target base, for example
            // "10_A_25" to {G: 9, T: 1}.
            Map<String, Map<String,Integer>> storeByID = new HashMap<String, Map<String,Integer>>();
            
            for (String code : freqclust.keySet()){
                        
                for (String neighbor : freqclust.get(code).keySet()) {

				
                int count = freqclust.get(code).get(neighbor);
				
                Map<String,Integer> doublet = new HashMap<String,Integer>();
				
		    
                String[] tokens = neighbor.split("_");
                String code2 = code + "_" + tokens[0];

				
                if(!get_variants.containsKey(Integer.valueOf(tokens[0]))){
		
                    continue;
					
                }
		
                if (storeByID.containsKey(code2)) {
				
                    doublet = storeByID.remove(code2);
                
                    
                }
		
                doublet.put(tokens[1], count);
				
                storeByID.put(code2, doublet);
				
        
                }
    
            }	

            List<sortByFreq> temp = new ArrayList<sortByFreq>();
            Map<String, Double> pvals = new HashMap<String,Double>();
		
            Map<String,char[]> checkConflict = new HashMap<String, char[]>();
						
            // For each group, the two target bases with the most reads become sbf1 and sbf2.
            for (String code : storeByID.keySet()) {

                int itor = 0;

                String[] tokens = code.split("_");

                sortByFreq sbf1 = new sortByFreq();
                sortByFreq sbf2 = new sortByFreq();

                List<String> topTwo = getTopTwo(code, storeByID.get(code));

                for (String doublet : topTwo){
					                                   
                    if (itor == 0) {

                        sbf1.sourcePos = Integer.parseInt(tokens[0]);
                        sbf1.sourceChar = tokens[1].charAt(0);
                        sbf1.targetPos = Integer.parseInt(tokens[2]);
                        sbf1.targetChar = doublet.charAt(0);
                        sbf1.count = storeByID.get(code).get(doublet);
                                
                    } else {

                        sbf2.sourcePos = Integer.parseInt(tokens[0]);
                        sbf2.sourceChar = tokens[1].charAt(0);
                        sbf2.targetPos = Integer.parseInt(tokens[2]);
                        sbf2.targetChar = doublet.charAt(0);
                        sbf2.count = storeByID.get(code).get(doublet);


                    }

					
                    itor++;
				
                    if(itor==2){
                            
                        break;
                    
                    }
					
                    
                
                }

                String code_1 = sbf1.sourcePos+"_"+sbf1.sourceChar+"_"+sbf1.targetPos+"_"+sbf1.targetChar;
                
                // sbf2.sourcePos stays -1 when topTwo returned a single base.
                if (sbf2.sourcePos > 0) {
                    
                    String code_2 = sbf2.sourcePos+"_"+sbf2.sourceChar+"_"+sbf2.targetPos+"_"+sbf2.targetChar;
                    
                    // A group is skipped when both of its links already have p-values from an
                    // earlier group.
                    if (pvals.containsKey(code_1)&&pvals.containsKey(code_2)) {
                                    
                        continue;
                    
                    
                    }

				
                    // Chi-square test of the two counts against an even split. Example: counts 9
                    // and 1 give expected 5 and 5, a statistic of 6.4 and p near 0.011, so the
                    // link to the more frequent base is significant.
                    int totalCount = sbf1.count+sbf2.count;
				
                    int expected = totalCount / 2;
				 
                    double pval = org.apache.commons.math.stat.inference.TestUtils.chiSquareTest(new double[]{expected, expected}, new long[]{sbf1.count,sbf2.count});
				
                    sbf1.pvalue = pval;
                    sbf2.pvalue = pval;
				
				
                    if (!pvals.containsKey(code_1)) {

                        pvals.put(code_1, pval);
				
                    }
				
				
                    if (!pvals.containsKey(code_2)) {

                        pvals.put(code_2, pval);
				
                    }
				

                    // Only the more frequent link is kept, and sbf2 wins on equal counts.
                    if (sbf1.count>sbf2.count){
				
                        temp.add(sbf1);
					
                    } else {
				
                        temp.add(sbf2);
				
                    }
				
                }else{
				
                    // Only one neighbour base seen: test against a pseudo-count of one for the other
                    int totalCount = sbf1.count+2;
				
                    // Example: a count of 5 tests observed 6 and 1 against an expected 3 and 3.
                    int expected = totalCount / 2;
				
                    double pval = org.apache.commons.math.stat.inference.TestUtils.chiSquareTest(new double[]{expected, expected}, new long[]{sbf1.count+1,1});
				
                    sbf1.pvalue = pval;
				
                    if (!pvals.containsKey(code_1)) {
					
                        pvals.put(code_1, pval);
					
				
                    }
				
                    temp.add(sbf1);
                }
					
	
				
            }
			
		
            // allFreq holds each kept link together with its p-value from pvals.
            sortByFreq[] allFreq = new sortByFreq[temp.size()];
        
            int itor = 0;
         
            for (sortByFreq sbf : temp) {
                
                String code_1 = sbf.sourcePos+"_"+sbf.sourceChar+"_"+sbf.targetPos+"_"+sbf.targetChar;
                
                // pvals holds the first p-value computed for a code, which can differ from the
                // value stored in the link object.
                double pval = pvals.get(code_1);
                
                String[] tokens = code_1.split("_");
                
                // Flag position pairs that are significantly linked with contradicting base pairs
                if (!checkConflict.containsKey(tokens[0]+"_"+tokens[2])&&pval < 0.05) {
                    
                    // The first significant link for an ordered position pair stores its two
                    // bases.
                    char[] ch = new char[2];
                    
                    ch[0] = tokens[1].charAt(0);
                    ch[1] = tokens[3].charAt(0);
                    
                    checkConflict.put(tokens[0]+"_"+tokens[2], ch);
                    
                    
                } else if (checkConflict.containsKey(tokens[0]+"_"+tokens[2])&&pval < 0.05) {
                    
                    // A later significant link for the pair consumes the stored bases, and sharing
                    // exactly one base with them marks the pair as conflicting. Example: with 10_A
                    // to 25_G stored, 10_A to 25_T shares only A, so "10_25" is added. By
                    // contrast, 10_T to 25_T shares neither base and fits as the other haplotype.
                    char[] ch = checkConflict.remove(tokens[0]+"_"+tokens[2]);
                    
                    if (tokens[1].charAt(0)==ch[0]&&tokens[3].charAt(0)!=ch[1]||(tokens[3].charAt(0)==ch[1]&&tokens[1].charAt(0)!=ch[0])) {
                        
                        if (!skipVars2.containsKey(tokens[0]+"_"+tokens[2])) {
                        
                            skipVars2.put(tokens[0]+"_"+tokens[2], tokens[0]+"_"+tokens[2]);
                            
                        
                        }
                        
                    }
                    
                }
                
                // The same check keyed the other way round, so a link and its reverse test each
                // other.
                if (!checkConflict.containsKey(tokens[2]+"_"+tokens[0])&&pval < 0.05) {
                    
                    char[] ch = new char[2];
                    
                    ch[0] = tokens[3].charAt(0);
                    ch[1] = tokens[1].charAt(0);
                    
                    checkConflict.put(tokens[2]+"_"+tokens[0], ch);
                    
                } else if (checkConflict.containsKey(tokens[2]+"_"+tokens[0])&&pval < 0.05) {
                    
                    char[] ch = checkConflict.remove(tokens[2]+"_"+tokens[0]);
                    
                    if (tokens[3].charAt(0)==ch[0]&&tokens[1].charAt(0)!=ch[1]||(tokens[1].charAt(0)==ch[1]&&tokens[3].charAt(0)!=ch[0])) {
                        
                        if (!skipVars2.containsKey(tokens[2]+"_"+tokens[0])) {
                            
                            skipVars2.put(tokens[2]+"_"+tokens[0], tokens[2]+"_"+tokens[0]);
                                            
                            
                        }
                        
                        
                    }
                    
                }
                
                
                sbf.pvalue = pval;
            	allFreq[itor++] = sbf;
            }
            
            // Positions that are hubs of conflicts join skipVars before any cluster is built.
            skipVars = removeBadHubs(skipVars2, skipVars);
            
            // Sorts by ascending p-value, larger count first on ties, so the strongest links shape
            // the clusters first.
            Arrays.sort(allFreq);
            
			for (int i=0;i<allFreq.length;i++) {
				
				if (allFreq[i].pvalue < 0.05&&allFreq[i].count>0) {

					// A link that touches a skipped position never joins a cluster.
					if (skipVars.containsKey(allFreq[i].sourcePos) || skipVars.containsKey(allFreq[i].targetPos)) {
						
						continue;
						
						
					} else {
						
						boolean sameSource = false;
						boolean sameTarget = false;
						boolean sameCluster = false;
						
						int whichCluster = 0;
						
						// The link's index gives an id that no earlier cluster holds.
						Cluster cl = new Cluster(i);
						
						// Finds the first cluster that already holds the source allele.
						if (variant_clusters.containsKey(allFreq[i].sourcePos)) {
							
							for (Cluster c : variant_clusters.get(allFreq[i].sourcePos).keySet()) {
								
								if (c.vars.containsKey(allFreq[i].sourcePos) && c.vars.get(allFreq[i].sourcePos) == allFreq[i].sourceChar) {
								
									
									cl = c;
									sameSource = true;
									whichCluster = 1;
								
									break;
								
								}
								
								
							}
							
							
						}
						
						
						// Finds a cluster holding the target allele. Of the two clusters found,
						// the one with the lower id becomes cl; if both are the same cluster, the
						// link is already inside it.
						if (variant_clusters.containsKey(allFreq[i].targetPos)) {
							
							for (Cluster c : variant_clusters.get(allFreq[i].targetPos).keySet()) {
								
								if (c.vars.containsKey(allFreq[i].targetPos) && c.vars.get(allFreq[i].targetPos) == allFreq[i].targetChar) {
								
								
									if (cl.id == c.id) {
									
										sameCluster = true;
									
									}
									
									if (!sameSource || sameSource && cl.id > c.id) {
									
										cl = c;
										whichCluster = 2;
									
									}

									sameTarget = true;

									break;
									
								}
								
								
							}
							
							
						}
						
						if (sameCluster) {
							
							continue;
							
							
						}
						
						// A source cluster found while the target position holds only clusters
						// with another allele would join conflicting alleles, so the link is
						// skipped. The next check covers the reverse case.
						if (sameSource && variant_clusters.containsKey(allFreq[i].targetPos) && !sameTarget) {
							
							continue;
							
						}
						
						if (sameTarget && variant_clusters.containsKey(allFreq[i].sourcePos) && !sameSource) {
							
							continue;
							
						}
						
						// transfer collects other clusters that hold the same allele at the chosen
						// position, so that they fold into cl.
						List<Cluster> transfer = new ArrayList<Cluster>();
						
						if (whichCluster==1) {
						
							for (Cluster c : variant_clusters.get(allFreq[i].sourcePos).keySet()) {
							
								if (c.vars.containsKey(allFreq[i].sourcePos) && c.vars.get(allFreq[i].sourcePos) == allFreq[i].sourceChar && c.id!=cl.id) {
									
									transfer.add(c);
									
								}
								
								
							}
							
						
						} else if (whichCluster==2) {
						
							for (Cluster c : variant_clusters.get(allFreq[i].targetPos).keySet()) {
							
								if (c.vars.containsKey(allFreq[i].targetPos) && c.vars.get(allFreq[i].targetPos) == allFreq[i].targetChar && c.id!=cl.id) {
									
									transfer.add(c);
									
								}
								
								
							}
						
						
						
						}
						
						// Skip the pair if any cluster to merge, or the target cluster, disagrees on either base
						boolean sameLocus = false;
						
						// Merging is refused if a cluster in transfer holds the other allele at
						// either end of the link.
						for (Cluster c : transfer) {
						
							if (c.vars.containsKey(allFreq[i].sourcePos) && c.vars.get(allFreq[i].sourcePos) != allFreq[i].sourceChar) {
								
								sameLocus = true;
								break;
								
								
							}
							
							if (c.vars.containsKey(allFreq[i].targetPos) && c.vars.get(allFreq[i].targetPos) != allFreq[i].targetChar) {
								
								sameLocus = true;
								break;
								
								
							}
							
							
						}
						
						if (sameLocus) {
							
							continue;
							
						}
						
						// cl itself must agree with both ends of the link.
						if (cl.vars.containsKey(allFreq[i].sourcePos) && cl.vars.get(allFreq[i].sourcePos) != allFreq[i].sourceChar) {
							
							continue;
							
						}
						
						if (cl.vars.containsKey(allFreq[i].targetPos) && cl.vars.get(allFreq[i].targetPos) != allFreq[i].targetChar) {
							
							continue;
							
						}
						
						// Each merged cluster's alleles are copied into cl where cl lacks them, cl
						// is registered at those positions, and the merged cluster leaves
						// clusters.
						for (Cluster c1 : transfer) {
							
							for (int index : c1.vars.keySet()) {
								
								if (!cl.vars.containsKey(index)) {								
									
									cl.vars.put(index, c1.vars.get(index));
									
									
								}
								
								
								Map<Cluster, Cluster> cmap0 = new HashMap<Cluster, Cluster>();
					
								if(variant_clusters.containsKey(index)) {

									cmap0=variant_clusters.remove(index);

								}
						
						
								cmap0.put(cl, cl);
						
								variant_clusters.put(index, cmap0);
								
								
								clusters.remove(c1);
								
							}
							
						}
						
						cl.het = true;
						
						if (!cl.vars.containsKey(allFreq[i].sourcePos)) {
							
							cl.vars.put(allFreq[i].sourcePos, allFreq[i].sourceChar);
							
						}
						
						if (!cl.vars.containsKey(allFreq[i].targetPos)) {
						
							cl.vars.put(allFreq[i].targetPos, allFreq[i].targetChar);
							
						}
						
						
						// Registers cl at both ends of the link.
						Map<Cluster, Cluster> cmap1 = new HashMap<Cluster, Cluster>();
							  
						if(variant_clusters.containsKey(allFreq[i].sourcePos)){
							  
							cmap1=variant_clusters.remove(allFreq[i].sourcePos);
							
							  
						}
						
						
						cmap1.put(cl, cl);
						
						
						  
						Map<Cluster, Cluster> cmap2 = new HashMap<Cluster, Cluster>();
							  
							  if(variant_clusters.containsKey(allFreq[i].targetPos)){
								  
								  cmap2=variant_clusters.remove(allFreq[i].targetPos);
							  
							  }
							  
							  cmap2.put(cl, cl);
							  
							  variant_clusters.put(allFreq[i].sourcePos, cmap1);
							  variant_clusters.put(allFreq[i].targetPos, cmap2);
							  
						
							if (!clusters.containsKey(cl)) {
							
								clusters.put(cl, cl);
							
							}
							
							// Positions joined into a cluster leave excluded_vars, even if an
							// earlier step had excluded them.
							if (excluded_vars.containsKey(allFreq[i].sourcePos)) {
							  
							  excluded_vars.remove(allFreq[i].sourcePos);
							
							
							}
							
							if (excluded_vars.containsKey(allFreq[i].targetPos)) {
							  
							  excluded_vars.remove(allFreq[i].targetPos);
							  
							}
							
						
					}
			
				}else{
	
					// A link that is not significant excludes both of its positions; these links
					// sort after all significant ones, so the exclusion stands.
					if (!excluded_vars.containsKey(allFreq[i].sourcePos)) {
					
						excluded_vars.put(allFreq[i].sourcePos, allFreq[i].sourcePos);
				
					}
				
		
					if (!excluded_vars.containsKey(allFreq[i].targetPos)) {
					
						excluded_vars.put(allFreq[i].targetPos, allFreq[i].targetPos);
									
					}
			
	
				}	
			
		
			}
			
        } catch(Exception err) {
            
            System.err.println(err);
        
        }
		
        findBestContigs(skipVars);
        
    }
    
    /**
     * Repeatedly adds to skipVars the position found in the most conflicting pairs, then drops
     * every pair containing it, until no pairs are left. Example: the pairs "10_25" and "10_40"
     * list position 10 twice, so 10 is skipped and both pairs go. A position becomes the pick only
     * on its second or later entry, and a later position wins a tie.
     */
    private Map<Integer, Integer> removeBadHubs(Map<String, String> badHubs, Map<Integer,Integer> skipVars) {
        
        // Repeatedly drop the position involved in the most conflicting pairs
        while(badHubs.size() > 0) {
            
            Map<Integer, List<String>> count = new HashMap<Integer, List<String>>();
            int maxCount = 0;
            int maxPos = -1;
            for (String code : badHubs.keySet()){

		
                String[] tokens = code.split("_");
			
                int pos1 = Integer.parseInt(tokens[0]);
                int pos2 = Integer.parseInt(tokens[1]);
			
                List<String> l1 = new ArrayList<String>();

                if (!count.containsKey(pos1)) {
				
                    l1.add(code);
                    count.put(pos1, l1);
				
                } else {
				
                    l1 = count.remove(pos1);
                    l1.add(code);
				
                    if (l1.size() >= maxCount) {
					
                        maxCount = l1.size();
                        maxPos = pos1;
					
                    }
				
                    count.put(pos1, l1);
				
				
                }
			
                List<String> l2 = new ArrayList<String>();
			
                if (!count.containsKey(pos2)) {
				
                    l2.add(code);
                    count.put(pos2, l2);
				
				
                } else {
				
                    l2 = count.remove(pos2);
                    l2.add(code);
				
                    if (l2.size() >= maxCount) {
					
                        maxCount = l2.size();
                        maxPos = pos2;
					
                    }
					
                    count.put(pos2, l2);
				
				
                }
						
            }

            List<String> remove = count.get(maxPos);


            for (String code : remove){

                badHubs.remove(code);
			

            }
		
            skipVars.put(maxPos, maxPos);
            
        }
        
        return skipVars;
        
    }
    
    
    
    /**
     * Returns up to two target bases ordered by read count, highest first; equal counts keep the
     * map's iteration order, because Arrays.sort on objects is stable.
     */
    private List<String> getTopTwo(String code, Map<String, Integer> storeByID) {
        
               
        List<String> topTwo = new ArrayList<String>();
	
	
        orderByCodeFreq[] obcf = new orderByCodeFreq[storeByID.size()];
		
        int itor = 0;
		
        for (String doublet : storeByID.keySet()){
                
            obcf[itor++] = new orderByCodeFreq(doublet, storeByID.get(doublet));
		
	}
		

	Arrays.sort(obcf);
		

	for (int i=0;i<Math.min(2, obcf.length);i++){
		
            topTwo.add(obcf[i].doublet);
			

	}

        return topTwo;
        
    }
    
    
    /**
     * Pairs a target base with its read count and sorts by descending count.
     */
    public class orderByCodeFreq implements Comparable {

	String doublet = new String();
	int count = 0;

	public orderByCodeFreq(String doublet, int count) {
		this.doublet = doublet;
		this.count = count;
	}


	public int compareTo(Object o) {
		double otherCount = ((orderByCodeFreq) o).count;
		return this.count > otherCount ? -1
				: (this.count == otherCount ? 0 : 1);
	}
    }
    
    
    
    /**
     * Replaces clusters with the final haplotype clusters. The largest cluster is kept, and each
     * further cluster is kept only if checkOverlap finds no kept cluster sharing a position. Each
     * kept cluster gets a complement holding the other allele at every one of its positions, and
     * each variant position left without a cluster gets two one-position clusters, one per allele.
     * variant_clusters is rebuilt from scratch here.
     */
    private void findBestContigs(Map<Integer,Integer> skipVars) {
        
		// With no clusters and no variants, clusters stays empty and print writes only consensus
		// lines.
		if (clusters.isEmpty() && get_variants.isEmpty()) {
		
			return;
		
		}
        
        sortClusterBySize[] sbcs = new sortClusterBySize[clusters.size()];
        
		// Reset before merges and complements, so it lists only final clusters.
		variant_clusters = new HashMap<Integer, Map<Cluster, Cluster>>();
		
                
		int itor =0;
		
		for (Cluster c : clusters.keySet()){
		
			sbcs[itor++] = new sortClusterBySize(c);
		
		}
		
		
		Arrays.sort(sbcs);
		
		

		List<Cluster> keep = new ArrayList<Cluster>();

		// With no clusters, keep stays empty and only the leftover variant positions get clusters.
		if (sbcs.length > 0) keep.add(sbcs[0].c);

			for (int i=1;i<sbcs.length;i++){
				
                            if (!checkOverlap(keep, sbcs[i].c)){

                                    keep.add(sbcs[i].c);

                           }
			
                        }
                
			Map<Cluster, Cluster> temp = new HashMap<Cluster, Cluster>();
		
			
			int compID = clusters.size()+1;
		
            for (Cluster c : keep){
			
				Cluster complement = new Cluster(compID++);
				
				complement.het=true;
				
				for (int pos : c.vars.keySet()){
				
					// get_variants supplies the other allele; for example, a kept cluster holding
					// A where the code is R gives its complement G.
					complement.vars.put(pos, get_variants.get(pos).get(c.vars.get(pos)));
					
					Map<Cluster, Cluster> cmap=new HashMap<Cluster, Cluster>();
					
					if(variant_clusters.containsKey(pos)) {
					
						cmap=variant_clusters.remove(pos);
					
					}
					
					
					cmap.put(complement,complement);
					cmap.put(c, c);
					variant_clusters.put(pos, cmap);
				
					
				}
			
				
				temp.put(c, c);
				
				temp.put(complement, complement);
				
				
				
			}
			
			// Variant positions that no kept cluster reached still get one cluster per allele.
			for (int index : get_variants.keySet()) {
				
				if (variant_clusters.containsKey(index)) {
				
					
					continue;
					
					
				}
				
				 
				for (char ch : get_variants.get(index).keySet()) {
				
					Cluster c = new Cluster(compID++);
					c.het=true;
					
					c.vars.put(index, ch);
					
					Map<Cluster, Cluster> cmap = new HashMap<Cluster, Cluster>();
					
					if(variant_clusters.containsKey(index)) {
					
						cmap=variant_clusters.remove(index);
					
					}
					
					
					
					cmap.put(c, c);
					variant_clusters.put(index, cmap);
				
					
					temp.put(c, c);
					
					
				}
				
				
			}
		
			clusters = temp;
			
        }
	
    
        
    /**
     * Folds check into temp. The first shared position, in check's iteration order, decides the
     * orientation: if temp holds the other allele there, check's alleles are flipped through
     * get_variants before being copied. Example: temp {10 A, 25 G} and check {25 T, 40 C} differ
     * at 25, so position 40 gets the other allele recorded at 40. Only positions that temp lacks
     * are added, and at each one variant_clusters swaps check for temp.
     */
    private boolean merge(Cluster temp, Cluster check){
		
        boolean merge = false;
        
        boolean complement = false;
			
        for (int index : check.vars.keySet()){
        
            if (!temp.vars.containsKey(index)) {

                continue;


            }


            if (temp.vars.get(index) != check.vars.get(index)) {

                complement = true;

                break;


            }

            break;

        }


        for (int index : check.vars.keySet()){
				
				
            if (!temp.vars.containsKey(index)){
			
            	
                temp.vars.put(index, complement ? get_variants.get(index).get(check.vars.get(index)) : check.vars.get(index));

                Map<Cluster, Cluster> cmap = new HashMap<Cluster, Cluster>();
					
                if(variant_clusters.containsKey(index)){
					
                    cmap=variant_clusters.remove(index);
					
                }
				
                if (cmap.containsKey(check)) {
                        
                    cmap.remove(check);

                }
				
                cmap.put(temp, temp);
				
                variant_clusters.put(index, cmap);
			
            }
			
			
        }
        
        return merge;
                
    }
    
    
      /**
       * Returns true when check should not be kept on its own. It returns at the first kept
       * cluster that shares any position with check. If that cluster covers all of check's
       * positions, check is dropped; if it covers only some, check is merged into it. false means
       * no kept cluster shares a position.
       */
      public boolean checkOverlap(List<Cluster> keep, Cluster check) {
        
            boolean overlap = false;

            int count = 0;

            for (Cluster c : keep) {

                for (int pos : c.vars.keySet()) {

                    if (check.vars.containsKey(pos)) {

                        count++;

                    }

                }


                if (count == check.vars.size()) {

                    return true;


                } else if (count > 0 ) {

                    merge(c,check);

                    return true;

                }


            }
            
            return overlap;
            
        }
    
    
    
    /**
     * A link from sourceChar at sourcePos to targetChar at targetPos, seen on count reads, with
     * its p-value from cutFreqs. It sorts by ascending p-value, then by descending count.
     */
    public class sortByFreq implements Comparable {

		double pvalue = 0;
		int sourcePos = -1;
		int targetPos = -1;
		char sourceChar = 'x';
		char targetChar = 'x';
		int count=0;
	

		public sortByFreq(){}

	
		public sortByFreq(int sourcePos, int targetPos,char sourceChar, char targetChar, int count) {
		
			this.sourcePos = sourcePos;
			this.targetPos = targetPos;
			
			this.sourceChar = sourceChar;
			this.targetChar = targetChar;
		
			this.count = count;
		
	
		}


		@Override
		public int compareTo(Object o) {
		
			double other = ((sortByFreq) o).pvalue;
		
			int pComp = this.pvalue < other ? -1
				            : (this.pvalue == other ? 0 : 1);
			
			if (pComp!=0) {
				
				return pComp;
				
				
			}
			
			other = ((sortByFreq) o).count;
			
			return this.count > other ? -1
				            : (this.count == other ? 0 : 1);
		}
	}
    
    
        /**
         * Sorts clusters by descending number of positions.
         */
        public class sortClusterBySize implements Comparable {

		Cluster c;

		public sortClusterBySize(Cluster c) {

			this.c = c;

	
		}


		public int compareTo(Object o) {

			
			double otherSize = ((sortClusterBySize) o).c.vars.size();
		
			return this.c.vars.size() > otherSize ? -1
				            : (this.c.vars.size() == otherSize ? 0 : 1);
		}
	}
        
    /**
     * Writes haplotype lines, then consensus lines, to string_output, and also to standard output
     * when printToConsole is set. Each het cluster is numbered by itor, counting from 1 in the
     * iteration order of clusters. It reports its alleles at variant positions that ended with
     * exactly two clusters.
     */
    private void print() {
        
        
        Map<Integer, Integer> usedVarPos = new HashMap<Integer, Integer>();

        Map<Integer, Map<String, String>> check4Doubles = new HashMap<Integer, Map<String, String>>();

		
        int itor = 1;
		
        for (Cluster c : clusters.keySet()){
			
        	if (!c.het){
				
        		continue;
				
			
                }
			
        		List<Integer> positions = new ArrayList<Integer>();
			
        		for (int pos : c.vars.keySet()){
				
        			// Marking the position in usedVarPos keeps it out of the consensus lines
        			// below.
        			if (variant_clusters.containsKey(pos) && variant_clusters.get(pos).size() == 2 && variants.containsKey(pos)) {

        				if (debug)
					
        				System.out.println(c.id+"\t"+pos);
				
					positions.add(pos);
					usedVarPos.put(pos, pos);
					
					

                }	
                
            }
			
		int[] posSort = new int[positions.size()];
		
		for (int k=0;k<posSort.length;k++){
			
			posSort[k] = positions.get(k);
			
			
		}
		
		Arrays.sort(posSort);
		
		for (int k=0;k<posSort.length;k++) {
			
			int pos = posSort[k];
			
			int printPos = pos;
                    
                    if (c.vars.containsKey(pos)) {
				
        			char var = c.vars.get(pos);
				
        			
				// Builds the codon containing pos from the cluster's own alleles where it has them
				// and from consensus elsewhere. Example: pos 7 gives 7 % 3 == 1, so the codon
				// spans 6 to 8 and is printed at 6, with the allele in the middle.
				if (printProtein) {
				
					// Offsets of the other two bases of the codon containing pos
					int index1 = 1;
					
					int index2 = 2;
					
					if (pos % 3 == 1) {
					
						index1 = -1;
						index2 = 1;
						printPos = pos-1;
					
					}
					if (pos % 3 == 2) {
					
						index1 = -2;
						index2 = -1;
						printPos = pos - 2;
					
					}
					
					
					// A codon running past the last position is skipped. Because posSort is
					// ascending, break also ends the remaining positions of this cluster.
					if (pos+index1 >= consensus.length || pos+index2 >= consensus.length) {
						
					break;
						
					}
					
					char c2 = consensus[pos+index1];
					
					if (c.vars.containsKey(pos+index1)) {
					
						// Taking the neighbouring allele out of the cluster stops the same codon
						// from being reported again when the loop reaches that position.
						c2 = c.vars.remove(pos+index1);
					
					} else {
					
						// A neighbour with no call leaves the codon unknown, so nothing is written
						// for this position.
						if (c2 == '-') {
						
							continue;
							
						}
					
					}
					
					char c3 = consensus[pos+index2];
					
					if (c.vars.containsKey(pos+index2)) {
					
						c3 = c.vars.remove(pos+index2);
					
					} else {
					
						if (c3 == '-') {
						
							continue;
							
						}
					
					}
					
					
					if (index1 == 1) {
					
						var = translate(var+""+c2+""+c3);
					
					}
					if (index1 == -1) {
					
						var = translate(c2+""+var+""+c3);
					
					}
					if (index1 == -2) {
					
						var = translate(c2+""+c3+""+var);
					
					}
					
				
				}
			
				
				// Line format: header, haplotype number, position (the codon start in protein
				// mode), then the base or amino acid.
				String varOut = header + "\t" + itor + "\t" + printPos + "\t" + var;
				
				Map<String,String> varTemp = new HashMap<String,String>();
				
				// Lines are grouped by printed position, and identical lines collapse into one.
				if(check4Doubles.containsKey(printPos)) {
					
					varTemp = check4Doubles.remove(printPos);
				
				}
				
				varTemp.put(varOut, varOut);
				
				check4Doubles.put(printPos, varTemp);
				
			
			}
				
			
		}
                
		itor++;
		
        }
        
        
        // Only positions reported by exactly two haplotypes are written
        for (int key : check4Doubles.keySet()){
            
        
            if (check4Doubles.get(key).size() == 2) {
                
    
            for (String varOut : check4Doubles.get(key).keySet()){

                if (printToConsole) {

                    System.out.println(varOut);
                }
					
                string_output.append(varOut + "\n");

            }
                
            }
            
        }
        
        // In protein mode, steps codon by codon and stops two short of the end so that i+2 stays
        // in range; for example, 10 positions give i = 0, 3 and 6. A codon is written only when
        // all three bases are called and none is a reported variant, with -1 in the haplotype
        // column.
        for (int i=0;i<consensus.length-(!printProtein ? 0 : 2);i= !printProtein ? i+1 : i+3){

        	if (consensus[i]!='-' && !usedVarPos.containsKey(i) && (!printProtein || (!usedVarPos.containsKey(i+1) && !usedVarPos.containsKey(i+2) && (consensus[i+1]!='-' && consensus[i+2]!='-')))) {
			
		char out = consensus[i];
			
		if (printProtein) {

                    out = translate(consensus[i]+""+consensus[i+1]+consensus[i+2]);

		}
			
			
		if (printToConsole)		
			
		System.out.println(header+"\t"+"-1"+"\t"+i+"\t"+out);

                string_output.append(header+"\t-1\t"+i+"\t"+out+"\n");
		}
		
		
	}
        
    }
    
    /**
     * Index order shared with matches and getNucCodeIndex; any other index gives 'N'.
     */
    private char getBase(int i) {
        
        switch(i) {
            
            case 0:
                return 'A';
            case 1:
                return 'T';
            case 2:
                return 'C';
            case 3:
                return 'G';
            default:
                return 'N';
        }
        
    }
    
    
    /**
     * Translates a three-base codon with BioJava and returns its one-letter residue, for example
     * ATG gives M, or '-' when the result has fewer than two residues.
     */
    public char translate(String codon){
                
        // Prefix a dummy codon that translates and is no start codon; the residue of interest is
        // the second one
        codon = "AAA".concat(codon);
        
        
        DNASequence dna = new DNASequence(codon);
        
        RNASequence rna = dna.getRNASequence(Frame.ONE);
        ProteinSequence aa = rna.getProteinSequence();
        
        
        return aa.toString().length() > 1 ? aa.toString().charAt(1) : '-';
        
	}
    
    
    
    /**
     * True when c is one of the two bases the IUPAC code var stands for; for example, R covers A
     * and G. Only the six two-base codes M, R, W, S, Y and K match anything.
     */
    private boolean matchNucCode(char c, char var) {
        
	switch (var) { 
		
	case 'M':
		if (c=='A'||c=='C'){
		
			return true;
		
		} 
		
		return false;
			
	case 'R':
		if (c=='A'||c=='G'){
		
			return true;
		
		} 
		
		return false;
	case 'W':
		if (c=='A'||c=='T'){
		
			return true;
		
		} 
		
		return false;
			
	case 'S':
		if (c=='C'||c=='G'){
		
			return true;
		
		} 
		
		return false;
		
	case 'Y':
		if (c=='C'||c=='T'){
		
			return true;
		
		} 
		
		return false;
			
	case 'K':
		if (c=='G'||c=='T'){
		
			return true;
		
		} 
		
		return false;
			
		
	}
			
		
	return false;
    
    
	}
    
    
    
    
     /**
      * Returns the matches indices of the code's two bases in getBase order; for example, Y gives
      * 1 and 2, which are T and C. Any other code gives {0, 0}, and findHaplotypes calls this only
      * after matchNucCode has accepted the code.
      */
     private int[] getNucCodeIndex(char var) {


		switch (var) {

            case 'M':

                    return new int[] {0,2};

            case 'R':

                    return new int[] {0,3};

            case 'W':

                    return new int[] {0,1};

            case 'S':

                    return new int[] {2,3};

            case 'Y':

                    return new int[] {1,2};

            case 'K':

                    return new int[] {1,3};

		}

		return new int[] {0,0};

    }
       
    
    /**
     * A set of alleles, mapped position to base, that are taken to lie on one haplotype; in
     * cutFreqs the lower id wins when two clusters meet.
     */
    private class Cluster {
        
        
        public Cluster(int id) {

            this.id=id;

        }

        private Map<Integer,Integer> seqs = new HashMap<Integer,Integer>();
        /**
         * Position to base for each allele in the cluster; merges and print read and change it.
         */
        private Map<Integer, Character> vars = new HashMap<Integer, Character>();
        /**
         * Set on clusters built from significant links and on every cluster made in
         * findBestContigs; print skips clusters where it is false.
         */
        private boolean het = false;
        private int id = 0;

        
    }
    
    
    
}
