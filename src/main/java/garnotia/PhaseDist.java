/*
 * Loads tab-separated haplotype lines grouped by sequence and then library, and loads a library
 * score table from FusionRejection.txt. For each sequence, each ordered pair of distinct libraries
 * is passed to GarnoTia as newline-joined text. The allele maps and cluster pairings GarnoTia
 * returns go to max_likelihood_allele, which picks two sets of cluster ids for each library. A
 * second pass rewrites each line's phase column from those sets, writes each library's text once
 * to all_rephased.txt, and runs GarnoTia again with printing on. main must call read and open
 * hapOut before runGarnoTia.
 */
package garnotia;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups haplotype lines by sequence and library, compares every ordered pair of libraries of a
 * sequence with GarnoTia, and, when rephase is on, regroups clusters into two phases and runs the
 * comparisons again with the new phases.
 */
public class PhaseDist {

	/**
	 * Sequence name, then library name, then that library's lines in input order; HashMap
	 * iteration means library pairs are visited in no fixed order.
	 */
	private Map<String, Map<String, List<String>>> data = new HashMap<String, Map<String, List<String>>>();
	private boolean debug = false;
	/**
	 * When true, the first pass runs GarnoTia without printing and feeds max_likelihood_allele,
	 * and the second pass prints and writes hapOut.
	 */
	private boolean rephase = true;
	/**
	 * Opened in main and closed at the end of runGarnoTia, after every sequence is written.
	 */
	private DataOutputStream hapOut;
	/**
	 * Maps each library named in the first column of FusionRejection.txt to its order of first
	 * appearance: 0, 1, 2, and so on.
	 */
	private Map<String, Integer> libraryNames = new HashMap<String, Integer>();
	
	/**
	 * Row i holds columns 1 onward of the i-th data row of FusionRejection.txt; the square size
	 * expects each row to be a name followed by one entry per library.
	 */
	private String[][] scoreMatrix;
	/**
	 * Folder holding FusionRejection.txt and phases_fork/, set by the system property pipeline.dir.
	 */
	private String pipelineDir = System.getProperty("pipeline.dir", "/Users/researcher/Desktop/BotProject/pipeline");
	
	/**
	 * Main method that creates an object of this class and calls other methods.
	 * 
	 * @param args arguments to the main function
	 */
	public static void main(String[] args) {
		PhaseDist pd = new PhaseDist();
		// With more than two arguments, args[0] is the haplotype file and output goes under
		// pipelineDir; otherwise lines come from standard input and args[0] is the output folder.
		if(args.length>2){
			pd.read(args[0], true);
			try{
				pd.hapOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(pd.pipelineDir + "/phases_fork/all_rephased.txt")));
			}
			catch(IOException err){
				// An open failure is only printed, and the run continues.
				System.err.println(err);
			}
		}
		else{
			pd.read("", false);
			try{
				pd.hapOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(args[0] + "/all_rephased.txt")));
			}
			catch(IOException err){
				System.err.println(err);
			}
		}
		pd.runGarnoTia();
	}

	/**
	 * Method to read in the haplotype file - either from a file or standard
	 * input.
	 * 
	 * @param file
	 *            the file name
	 * @param readFromFile
	 *            boolean to indicate if file is to be read from a file
	 */
	public void read(String file, boolean readFromFile) {
		String line = new String();
		String[] tokens1;
		String[] tokens2;
		try {
			// Standard input is used when readFromFile is false, and the file argument is then
			// ignored.
			BufferedReader bf = new BufferedReader(
					readFromFile ? new FileReader(file)
							: new InputStreamReader(System.in));
			while ((line = bf.readLine()) != null) {
				if (line.length() == 0)
					continue;
				tokens1 = line.split("\t");
				// The split is on a literal dot: a first column "chr1.x.libA" gives sequence
				// "chr1" and library "libA", and middle parts are ignored.
				tokens2 = tokens1[0].split("\\.");
				// Skips lines with fewer than four tab fields or no dot in the first field.
				if (tokens1.length < 4 || tokens2.length < 2)
					continue;
				
				String seqname = tokens2[0];
				String libname = tokens2[tokens2.length - 1];

				Map<String, List<String>> liblist = new HashMap<String, List<String>>();

				if (!data.containsKey(seqname)) {
					List<String> l = new ArrayList<String>();
					l.add(line);
					liblist.put(libname, l);
					data.put(seqname, liblist);
				} else {
					// Taking the map out and putting it back has the same effect as appending to
					// the existing list for this sequence and library.
					liblist = data.remove(seqname);
					List<String> l = new ArrayList<String>();
					if (liblist.containsKey(libname)) {
						l = liblist.remove(libname);
					}
					l.add(line);
					liblist.put(libname, l);
					data.put(seqname, liblist);
				}
			}
			// Standard input is left open; only a reader over a named file is closed.
			if (readFromFile)
				bf.close();
			int lineCount = 0;
			// Reading this table shares the try block, so if it fails the haplotype data stays
			// loaded and scoreMatrix stays null.
			bf = new BufferedReader(new FileReader(pipelineDir + "/FusionRejection.txt"));
			List<String[]> rows = new ArrayList<String[]>();
			while ((line = bf.readLine()) != null) {
				lineCount++;
				if(line.length()==0)continue;
				// lineCount also counts empty lines, so only the first physical line, the header,
				// is skipped.
				if(lineCount<=1)continue;
				
				String tokens[] = line.split("\t");
				
				String libname = tokens[0];
				
				if(!libraryNames.containsKey(libname)){
					//storing lib names as map
					libraryNames.put(libname, libraryNames.size());
				}
				
				rows.add(tokens);				
			}
			bf.close();
			
			//storing the scores in a matrix
			scoreMatrix = new String[rows.size()][rows.size()]; //scoreMatrix[n][n] - lib names
			for(int i=0; i<rows.size(); i++){
				String d[] = rows.get(i);
				
				// j starts at 1 to skip the library-name column, so field j lands in column j-1.
				for(int j=1; j<d.length; j++){
					scoreMatrix[i][j-1] = d[j];
				}
			}
		} catch (IOException err) {
			System.err.println(err);
		}
	}

	private void runGarnoTia() {
		try {
			
			System.out.println("Sequence\tLibrary_1\tLibrary_2\tTotal_Mismatches\tMismatch_Perc\tHom_Mismatch_Count\tSingle_Het_Mismatch_Count\tDouble_Het_Mismatch_Count\tTotal_BPs_Compared");
			
			for(String seqname: data.keySet()){
				
				// Per sequence: library name to the two cluster-id sets chosen for it in the first
				// pass.
				Map<String,Map<Integer,Integer>[]> store_rephase = new HashMap<String, Map<Integer,Integer>[]>();

				//PHASE 1
				for(String libname: data.get(seqname).keySet()){

					// Collects one allele-map array per other library compared with this one.
					List<Map<String, String>[]> all_alleles = new ArrayList<Map<String,String>[]>();
					Map<Integer,Integer> paired_clusters = new HashMap<Integer,Integer>();
					
					for(String libname2: data.get(seqname).keySet()){

						if(libname.equals(libname2))
							continue;
						
						// Both texts are rebuilt for every pair, with each line re-terminated by a
						// newline.
						StringBuilder sb1 = new StringBuilder();
						for(String line: data.get(seqname).get(libname)){
							line += "\n";
							sb1.append(line);
						}
												
						StringBuilder sb2 = new StringBuilder();						
						for(String line: data.get(seqname).get(libname2)){
							line += "\n";
							sb2.append(line);
						}
												
						GarnoTia hc = new GarnoTia();

						// Only turns printing off; when rephase is false, print keeps whatever
						// GarnoTia sets by default.
						if(rephase){
							hc.print=false;	
						}
						
						hc.runGarnoTia(sb1.toString(), sb2.toString());
						
						Map<String, String>[] alleles = hc.getAlleles();
						all_alleles.add(alleles);
						
						//fill a map for the paired clusters
						Map<Integer,Integer> temp;
						temp = hc.getPairedClusters();
						
						// Merges pairings in both directions, and the first partner recorded for
						// an id is kept; for {3→7} this adds 3→7 and 7→3 unless either key is
						// already present.
						for(int clust_id: temp.keySet()){
							if(!paired_clusters.containsKey(clust_id))
								paired_clusters.put(clust_id, temp.get(clust_id));
							if(!paired_clusters.containsKey(temp.get(clust_id)))
								paired_clusters.put(temp.get(clust_id), clust_id);
						}
					}
									
					if(debug){
						System.out.println(seqname + "\t" + libname);
					}
					
					// A null result leaves this library out of store_rephase, so its lines pass
					// through unchanged in the second pass.
					if(this.rephase){
						Map<Integer,Integer>[] rephased;
						rephased = max_likelihood_allele(all_alleles,paired_clusters);
						
						if(rephased!=null)
							store_rephase.put(libname,rephased);
					}					
				}				
			
				if(this.rephase){
					
					//PHASE 2 - USING REPHASED SNVs
					int countLostRePhasedSeqs = 0;
					
					for(String libname: data.get(seqname).keySet()){

						List<Map<String, String>[]> all_alleles = new ArrayList<Map<String,String>[]>();
						Map<Integer,Integer> paired_clusters = new HashMap<Integer,Integer>();
						
						// Only the first comparison of each library writes its text to hapOut, so
						// each library is written once for each sequence.
						int count=0;
						
						for(String libname2: data.get(seqname).keySet()){								

							// These counts cover both libraries of the current pair and are reset
							// for each pair.
							int countRePhaseA = 0;
							int countRePhaseB = 0;
							
							if(libname.equals(libname2))
								continue;
							
							StringBuilder sb1 = new StringBuilder();
							StringBuilder sb1_orig = new StringBuilder();
							for(String line: data.get(seqname).get(libname)){

								// Libraries with no rephase sets keep their lines as read.
								if(store_rephase.get(libname)!=null){
									
									Map<Integer,Integer>[] rephase;
									rephase = store_rephase.get(libname);
									
									String[] tokens = line.split("\t");
									
									// Lines with phase -1 pass through. Otherwise the phase
									// becomes 1 if the cluster id is in the first set, 2 if it is
									// in the second, or else id×100; for example, an id of 12 in
									// neither set gives 1200.
									if(!tokens[1].equals("-1")){
										
										//check if snv has been rephased
										int new_phase = rephase[0].containsKey(Integer.valueOf(tokens[1])) ? 1 : 
											(rephase[1].containsKey(Integer.valueOf(tokens[1])) ? 2 : Integer.parseInt(tokens[1])*100); //a separate unique phase if it was not rephased
										
										if(new_phase==1) countRePhaseA++;
										if(new_phase==2) countRePhaseB++;
										
										// The rewritten line keeps only the first four fields.
										sb1.append(tokens[0] + "\t" + new_phase + "\t" + tokens[2] + "\t" + tokens[3] + "\n");
										// The fallback copy keeps the whole original line.
										sb1_orig.append(line + "\n");
										
										if(debug){
											System.out.println(libname + "\t" + libname2 + "\t" + tokens[0] + "\t" + new_phase + "\t" + tokens[1] + "\t" +tokens[2] + "\t" + tokens[3]);
										}
									}									
									else{
										line += "\n";
										sb1.append(line);
										sb1_orig.append(line);
									}							
								}
								
								else{
									line += "\n";
									sb1.append(line);
									sb1_orig.append(line);
								}
							}
							
							StringBuilder sb2 = new StringBuilder();
							StringBuilder sb2_orig = new StringBuilder();
							for(String line: data.get(seqname).get(libname2)){

								if(store_rephase.get(libname2)!=null){
									
									Map<Integer,Integer>[] rephase;
									rephase = store_rephase.get(libname2);
									
									String[] tokens = line.split("\t");
									
									if(!tokens[1].equals("-1")){
										
										//check if snv has been rephased
										int new_phase = rephase[0].containsKey(Integer.valueOf(tokens[1])) ? 1 : 
											(rephase[1].containsKey(Integer.valueOf(tokens[1])) ? 2 : Integer.parseInt(tokens[1])*100); //a separate unique phase if it was not rephased
										
										if(new_phase==1) countRePhaseA++;
										if(new_phase==2) countRePhaseB++;
										
										sb2.append(tokens[0] + "\t" + new_phase + "\t" + tokens[2] + "\t" + tokens[3] + "\n");
										// The fallback copy for the second library is rebuilt from
										// the first four fields.
										sb2_orig.append(tokens[0] + "\t" + tokens[1] + "\t" + tokens[2] + "\t" + tokens[3] + "\n");
										
										if(debug){
											System.out.println(libname + "\t" + libname2 + "\t" + tokens[0] + "\t" + new_phase + "\t" + tokens[1] + "\t" +tokens[2] + "\t" + tokens[3]);
										}
									}									
									else{
										line += "\n";
										sb2.append(line);
										sb2_orig.append(line);
									}
								}
								
								else{
									line += "\n";
									sb2.append(line);
									sb2_orig.append(line);
								}
							}
							
							// If the phase-1 and phase-2 counts across both libraries differ, both
							// texts revert to their originals; for example, A=3 and B=2 falls
							// back. Each fallback is counted.
							if(countRePhaseA!=countRePhaseB){//sanity check that both chroms are rephased or neither
								countLostRePhasedSeqs++;
								sb1 = sb1_orig;
								sb2 = sb2_orig;
							}
							
							// What is written may be the original text when the check above fell
							// back.
							if(count==0){
								hapOut.writeBytes(sb1.toString());
							}
							
							GarnoTia hc = new GarnoTia();	
							
							// Printing is on here, so this pass produces the output rows under the
							// header.
							hc.print=true;
							hc.runGarnoTia(sb1.toString(), sb2.toString());
							
							Map<String, String>[] alleles = hc.getAlleles();
							all_alleles.add(alleles);
							//fill a map for the paired clusters
							Map<Integer,Integer> temp;
							temp = hc.getPairedClusters();
							
							for(int clust_id: temp.keySet()){
								if(!paired_clusters.containsKey(clust_id))
									paired_clusters.put(clust_id, temp.get(clust_id));
								if(!paired_clusters.containsKey(temp.get(clust_id)))
									paired_clusters.put(temp.get(clust_id), clust_id);
							}	
							count++;
						}					
					}			
				}
			}
			// Closed once, after every sequence has been processed.
			hapOut.close();
		} catch (IOException err) {
			System.err.println(err);
		}
	}
	
	/**
	 * Counts how often two clusters share a haplotype across comparisons, then greedily grows
	 * phase-A and phase-B sets from the strongest pair. Each returned map uses a cluster id as
	 * both key and value. Returns null when no comparison had more than one haplotype in
	 * allele[0], or when the best count repeats 50 times.
	 */
	private Map<Integer,Integer>[] max_likelihood_allele(List<Map<String, String>[]> all_alleles, Map<Integer,Integer> paired_clusters) {
		
		// Indexed by cluster id, so ids must be below 500; the guard below checks only that the
		// partner ids are.
		int[][] store_freq = new int[500][500];
		int count = 0;
		
		for(Map<String, String>[] allele: all_alleles){
			
			if(debug){
				System.out.println("++++++");
			}
			
			// Keys of allele[0] are expected to carry the cluster id as the second "|" field, so
			// "h|17" gives 17.
			int[] clust_ids = new int[allele[0].size()];
			int itor=0;
			int cluster_id;
			int maxID=0;
			
			//extract all cluster ids
			if(allele[0].size()>1)
				count++;
			
			for(String hap: allele[0].keySet()){
				String[] tokens = hap.split("\\|");
				
				if(debug){
					System.out.println(hap);
				}
				
				cluster_id = Integer.parseInt(tokens[1]);
				clust_ids[itor++] = cluster_id;
			}
			
			// After sorting, index i < j gives clust_ids[i] <= clust_ids[j].
			Arrays.sort(clust_ids);
			
			//consider all sibling pairs who belong to haplotype 1
			for(int i=0; i<clust_ids.length-1; i++){
				for(int j=i+1; j<clust_ids.length; j++){
					// Counts only pairs whose clusters both have partners. For clusters 3 and 5
					// with partners 7 and 9, cells [3][5], [5][3], [7][9] and [9][7] are each
					// raised.
					if(paired_clusters.containsKey(clust_ids[i]) || paired_clusters.containsKey(clust_ids[j])){
						if(paired_clusters.get(clust_ids[i])!=null && paired_clusters.get(clust_ids[j])!=null) //if they are both used twice in a sequence
							if(paired_clusters.get(clust_ids[i])<store_freq.length && paired_clusters.get(clust_ids[j])<store_freq.length){
								store_freq[clust_ids[i]][clust_ids[j]]++;
								store_freq[clust_ids[j]][clust_ids[i]] = store_freq[clust_ids[i]][clust_ids[j]];
								store_freq[paired_clusters.get(clust_ids[i])][paired_clusters.get(clust_ids[j])]++;
								store_freq[paired_clusters.get(clust_ids[j])][paired_clusters.get(clust_ids[i])] = store_freq[paired_clusters.get(clust_ids[i])][paired_clusters.get(clust_ids[j])];
						}
					}					
				}
			}			
		}
		
		// count rises only for comparisons whose allele[0] held more than one haplotype.
		if(count==0) return null;
		
		int maxIndexX=-1, maxIndexY=-1;
		int maxFreq=-1;
		int sumFreq=0;
		
		Map<Integer,Integer>[] rephase = new HashMap[2];
		rephase[0] = new HashMap<Integer,Integer>();
		rephase[1] = new HashMap<Integer,Integer>();
		
		//determine max frequency
		for(int i=0; i<store_freq.length-1; i++){
			for(int j=i+1; j<store_freq.length; j++){
				// The matrix is kept symmetric above, so averaging the two halves with integer
				// division keeps the value. The lower half is then cleared, leaving counts only
				// where i<j.
				store_freq[i][j] += store_freq[j][i];
				store_freq[i][j] /= 2;
				
				sumFreq += store_freq[i][j];
				
				// Strict > keeps the first maximum found, which has the smallest i and then the
				// smallest j.
				if(store_freq[i][j]>maxFreq){
					maxFreq = store_freq[i][j];
					maxIndexX = i;
					maxIndexY = j;
				}
				store_freq[j][i]=0;
			}
		}
		
		// Seeds phase A with the strongest pair and phase B with the two partners.
		rephase[0].put(maxIndexX, maxIndexX);
		rephase[0].put(maxIndexY, maxIndexY);
		rephase[1].put(paired_clusters.get(maxIndexX), paired_clusters.get(maxIndexX));
		rephase[1].put(paired_clusters.get(maxIndexY), paired_clusters.get(maxIndexY));
		
		//rebalance matrix
		double prevFreq=-1;
		int prevFreqCount = 0;
		
		// Repeats while some pair touching a chosen cluster still has a positive count.
		while(maxFreq > 0){
			int maxFreqTemp = -1;
			
			//remove all entries where we cannot have 2 bi-valents
			for(int c1: rephase[0].keySet()){
				for(int c2: rephase[0].keySet()){
					if(c1==c2) continue;
					
					store_freq[c1][c2] = 0;
					store_freq[c2][c1] = 0;
					store_freq[paired_clusters.get(c1)][paired_clusters.get(c2)] = 0;
					store_freq[paired_clusters.get(c2)][paired_clusters.get(c1)] = 0;					
				}	
			}
			
			// Clears counts between each phase-A cluster and each phase-B cluster, except a
			// cluster with its own partner.
			for(int c1: rephase[0].keySet()){
				for(int c2: rephase[1].keySet()){
					if(c1==paired_clusters.get(c2)) continue;
					
					store_freq[c1][c2] = 0;
					store_freq[c2][c1] = 0;
					store_freq[paired_clusters.get(c1)][paired_clusters.get(c2)] = 0;
					store_freq[paired_clusters.get(c2)][paired_clusters.get(c1)] = 0;
				}
			}
			
			// Finds the highest remaining count among pairs with at least one end already in a
			// phase set.
			for(int i=0; i<store_freq.length-1; i++){
				for(int j=i+1; j<store_freq.length; j++){
					if(store_freq[i][j]>maxFreqTemp){
						if(rephase[0].containsKey(i) || rephase[0].containsKey(j)
								|| rephase[1].containsKey(i) || rephase[1].containsKey(j)){
							maxFreqTemp = store_freq[i][j];
							maxIndexX = i;
							maxIndexY = j;
						}
					}
				}
			}
			
			maxFreq = maxFreqTemp;
			
			if(maxFreq==0) break;
			
			// Counts, over the whole loop, the steps whose best count equals the previous step's;
			// the count is never reset.
			if(maxFreq==prevFreq) prevFreqCount++;
			
			//if the same frequency repeats 50 times, the initial assumption was wrong
			
			if(prevFreqCount==50) return null;
			
			prevFreq = maxFreq;
			
			//decide the maximum pair to add to the list and remove
			if(rephase[1].containsKey(maxIndexX) || rephase[1].containsKey(maxIndexY)){
				// Reached when either end is in phase B: both ends are swapped for their partners,
				// so the pair enters phase A and the originals enter phase B.
				maxIndexX = paired_clusters.get(maxIndexX);
				maxIndexY = paired_clusters.get(maxIndexY);
			}
			
			// Adds the pair to phase A and their partners to phase B, with containsKey making each
			// insert happen at most once.
			if(!rephase[0].containsKey(maxIndexX))
				rephase[0].put(maxIndexX, maxIndexX);
			if(!rephase[0].containsKey(maxIndexY))	
				rephase[0].put(maxIndexY, maxIndexY);
			if(!rephase[1].containsKey(paired_clusters.get(maxIndexX)))
				rephase[1].put(paired_clusters.get(maxIndexX), paired_clusters.get(maxIndexX));
			if(!rephase[1].containsKey(paired_clusters.get(maxIndexY)))
				rephase[1].put(paired_clusters.get(maxIndexY), paired_clusters.get(maxIndexY));			
		}
		
		if(debug)
			for(int clust: rephase[0].keySet()){
				System.out.println("phase:\t"+clust+"\t"+paired_clusters.get(clust));
			}		
		
		// Returns the phase-A set at index 0 and the phase-B set at index 1.
		return rephase;
	}
}
