/*
 * Reads alignment rows grouped by sequence, plus a library-by-library matrix labelling each pair
 * as fusion ("1"), rejection ("0") or excluded ("-1"). For each sequence it then measures how well
 * the alignment error percentage separates fusion pairs from rejection pairs. main calls read
 * before process, because process depends on the data, libraryNames and scoreMatrix fields that
 * read fills. process filters each sequence's pairs and passes qualifying sets to run_classifier,
 * which picks a threshold, runs a t-test and prints a report. Two static counters track how many
 * sequences qualified and how many finished.
 */
package classifier;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.math.stat.inference.TestUtils;

public class FusRejClassifier {

	/**
	 * Maps a sequence name (column 0 of the distances file) to all of its tab-split rows, kept in
	 * file order.
	 */
	private Map<String,List<String[]>> data = new HashMap<String,List<String[]>>();
	/**
	 * Gives each library an index in order of first appearance in the matrix file; that index
	 * addresses both the rows and the columns of scoreMatrix.
	 */
	private Map<String,Integer> libraryNames = new HashMap<String,Integer>();
	private String[][] scoreMatrix;
	private int minFusions=5;
	private int minRejections=5;
	/**
	 * Static counters shared across instances: countAll counts sequences that passed the gate in
	 * process, and countHits counts those whose run_classifier call finished without an exception.
	 */
	private static int countAll=0;
	private static int countHits=0;
	private Random r = new Random();
	
	
	public static void main(String[] args){

		FusRejClassifier frc = new FusRejClassifier();

		String distanceFile = args[0];
		String FusRejMatrix = args[1];
		// Overrides the defaults of 5 with the third and fourth arguments.
		frc.minFusions=Integer.valueOf(args[2]);
		frc.minRejections=Integer.valueOf(args[3]);

		frc.read(distanceFile,FusRejMatrix);
		frc.process();
		// Prints finished, qualified and their ratio; the ratio is NaN when no sequence qualified.
		System.out.println(countHits+"\t"+countAll+"\t"+((double)countHits/(double)countAll));
	}

	public void read(String distancesFile, String FuReFile){


		String line = new String();

		try {

			//read alignment distances

			BufferedReader bf = new BufferedReader(new FileReader(distancesFile));

			int lineCount=0;

			while((line=bf.readLine())!=null){
				lineCount++;
				// The first line is skipped even if it is empty, since lineCount is incremented
				// before this test.
				if(line.length()==0 || lineCount<=1){continue;} // skip empty lines and the header
				String[] tokens = line.split("\t"); // split tab delimited values
				List<String[]> l = new ArrayList<String[]>();
				String seqname = tokens[0]; 
				// Removes the sequence's existing list so the new row is appended to it and then
				// put back.
				if(data.containsKey(seqname)) l=data.remove(seqname);
				l.add(tokens);
				data.put(seqname, l);
			}
			bf.close();

			//read fusion/rejection data

			bf = new BufferedReader(new FileReader(FuReFile));
			lineCount=0;
			List<String[]> rows = new ArrayList<String[]>();

			while((line=bf.readLine())!=null){
				lineCount++;
				if(line.length()==0 || lineCount<=1){continue;} // skip empty lines and the header
				String[] tokens = line.split("\t"); // split tab delimited values
				String libname = tokens[0]; 
				if(!libraryNames.containsKey(libname)) libraryNames.put(libname, libraryNames.size());
				rows.add(tokens);
			}
			bf.close();

			// Square matrix with one row per matrix row; lookups use libraryNames indices for both
			// axes, so column order must match row order.
			scoreMatrix = new String[rows.size()][rows.size()];
			
			for(int i=0;i<rows.size();i++){
				String[] d=rows.get(i);
				for(int j=1;j<d.length;j++){
					// Column 0 holds the library name, so each value shifts one place left.
					scoreMatrix[i][j-1]=d[j]; 
				}
			}


		}catch (IOException err){
			System.err.println(err);

		}

	}

	private void process()

	{
		
		int FusCount=0;
		int RejCount=0;
		int TotalComp=0;

		for(String seqname:data.keySet()){

			int RejectionCount = 0;
			int FusionCount = 0;

			List<double[]> test_data = new ArrayList<double[]>();
			List<String[]> test_data_lib = new ArrayList<String[]>();
			Map<String,String> usedLibs = new HashMap<String,String>();

			boolean Misses = false;

			for(String[] s:data.get(seqname)){
				//s has seqname, lib1, lib2, misses, error percentage, ..., total bps aligned
				String lib1 = s[1]; String lib2=s[2];
				// Pairs are treated as unordered, but usedLibs is only filled after the filters
				// below pass. So a pair rejected on one row can still be taken from a later row.
				if(usedLibs.containsKey(lib1+"_"+lib2) || usedLibs.containsKey(lib2+"_"+lib1)){ continue; } // skip alignment pair if it has been read in
				int all_misses = Integer.valueOf(s[3]);
				double error_perc = Double.valueOf(s[4]); //error percentage
				int total_bps = Integer.valueOf(s[8]); //length of all bps aligned
				// Alignments shorter than 20 aligned bases are ignored.
				if(total_bps<20) continue;
				if(!libraryNames.containsKey(lib1) || !libraryNames.containsKey(lib2) 
						|| scoreMatrix[libraryNames.get(lib1)][libraryNames.get(lib2)].equals("-1")){continue;}
				if(scoreMatrix[libraryNames.get(lib1)][libraryNames.get(lib2)].equals("0")){RejectionCount++; }
				if(scoreMatrix[libraryNames.get(lib1)][libraryNames.get(lib2)].equals("1")){FusionCount++; }
				// Row layout: {label, error %, misses, aligned bps}; sorting and thresholds use
				// index 1.
				test_data.add(new double[]{Double.valueOf(scoreMatrix[libraryNames.get(lib1)][libraryNames.get(lib2)]),error_perc,all_misses,total_bps});
				test_data_lib.add(new String[]{lib1,lib2});
				if(error_perc>0){Misses=true;}
				if(!usedLibs.containsKey(lib1+"_"+lib2)) usedLibs.put(lib1+"_"+lib2,lib1+"_"+lib2);
				if(!usedLibs.containsKey(lib2+"_"+lib1)) usedLibs.put(lib2+"_"+lib1,lib2+"_"+lib1);
			}

			// Counts must strictly exceed the minimums, e.g. 6 fusions when minFusions is 5, and
			// at least one pair must have a non-zero error.
			if(FusionCount>minFusions && RejectionCount>minRejections && Misses){
				int outcome=run_classifier(test_data,test_data_lib,seqname,FusionCount,RejectionCount);
				if(outcome==0){RejCount++;} else if(outcome==1){FusCount++;}
				TotalComp++;
				countAll++;
			}
		}

	}

	private int run_classifier (List<double[]> test_data, List<String[]> test_data_lib,
			String seqname, int FusionCount, int RejectionCount) {
		int outcome=-1;
		
		try{
			sortData[] sd = new sortData[test_data.size()];

			//iterate through all alignment distance datapoints 2 lingage groups i,j
			for(int i=0;i<sd.length;i++){
				sd[i]=new sortData(test_data.get(i),test_data_lib.get(i));
			}

			Arrays.sort(sd);

			List<Double> rejects = new ArrayList<Double>();
			List<Double> fusions = new ArrayList<Double>();

			int TP=0,FP=0,TN=0,FN=0;
			// Placeholder only; it is replaced by a sorted distance before first use.
			double threshold=2.5;

			double bestThresh=0.0;
			double bestAcc=Double.MIN_VALUE;
			double bestROC=Double.MAX_VALUE;
			double[] bestScores = new double[4];

			//iterate through all thresholds
			for(int j=0;j<sd.length;j++){ 

				TP=0;FP=0;TN=0;FN=0;
				// Every observed distance is tried as a cut-off; pairs at or below it are
				// predicted fusions.
				threshold=sd[j].d[1];

				// check accuracy for all classifications
				for(int i=0;i<sd.length;i++){
					// The label lists are filled only during the first threshold pass, so each
					// pair is added once.
					if(sd[i].d[0]==0 && j==0) rejects.add(sd[i].d[1]);//if rejection add selected IBS dist
					if(sd[i].d[0]==1 && j==0) fusions.add(sd[i].d[1]);//if fusion add IBS dist
					if(sd[i].d[1]<=threshold && sd[i].d[0]==1) TP++; 
					if(sd[i].d[1]<=threshold && sd[i].d[0]==0){FP++;}
					if(sd[i].d[1]>threshold && sd[i].d[0]==0){TN++;}
					if(sd[i].d[1]>threshold && sd[i].d[0]==1){FN++;}
				}

				double TPR=(double)TP/(double)(TP+FN);
				double FPR=(double)FP/(double)(FP+TN);
				double acc=(double)(TP+TN)/(double)sd.length;

				// Distance from the ideal corner (FPR 0, TPR 1). Example: sorted 0.1F, 0.2F, 0.3R,
				// 0.4R. A threshold of 0.2 gives TPR 1 and FPR 0, so the distance is 0. A
				// threshold of 0.1 gives TPR 0.5, so the distance is 0.5.
				double ROCdist = Math.sqrt((Math.pow(1-TPR, 2)+Math.pow(0-FPR, 2)));
				
				// A strict comparison keeps the lowest threshold among ties.
				if(bestROC>ROCdist){
					bestROC=ROCdist;bestThresh=threshold;
					bestScores=new double[]{TPR,FPR,acc,ROCdist};
				}

			}

			double TPR=bestScores[0];
			double FPR=bestScores[1];
			double acc=bestScores[2];
			double ROCdist=bestScores[3];

			//compare fusion and rejected distances
			double[] d_all = new double[sd.length];
			for(int i=0;i<d_all.length;i++) d_all[i]=sd[i].d[1]; //get all distances

			//if fusion is to be compared 2 all rejections change dfuse to d_all
			double[] dfuse = new double[fusions.size()];
			for(int i=0;i<dfuse.length;i++) dfuse[i]=fusions.get(i);
			double[] d = new double[rejects.size()];
			for(int i=0;i<d.length;i++) d[i]=rejects.get(i);
			// Two-sample t-test p-value comparing the rejection distances with the fusion
			// distances.
			double pvalue=TestUtils.tTest(d,dfuse);
			
			// The outcome is the label of the lowest-error pair. Any exception earlier leaves the
			// outcome at -1 and countHits unchanged.
			if(sd[0].d[0]==0.0){outcome=0;}else{outcome=1;}

			countHits++;
			
			System.out.println(">>"+seqname+"\tAcc:\t"+acc+"\tROC dist:\t"+ROCdist+"\tTPR:\t"+TPR+"\tFPR:\t"+FPR+"\tThresh:\t"+bestThresh+"\tTtest:\t"+pvalue+"\tPairs:\t"+sd.length+"\tFuseCount:\t"+FusionCount+"\tRejectCount:\t"+RejectionCount);
			System.out.println(ROCdist);
			for(int i=0;i<sd.length;i++){
				System.out.println(sd[i].d[0]+"\t"+sd[i].d[1]+"\t"+sd[i].d[2]+"\t"+sd[i].d[3]+"\t"+sd[i].libs[0]+"\t"+sd[i].libs[1]);

			}	

		}catch(Exception err){
			System.err.println(err);
		}

		return outcome;
	}

	private class sortData implements Comparable {
		double[] d;
		String[] libs;
		public sortData(double[] values,String[] names){
			this.d=values;
			this.libs=names;
		}
		@Override
		public int compareTo(Object arg0) {
			double dist2=((sortData)arg0).d[1];
			// Orders ascending by error percentage (d[1]).
			return d[1]<dist2 ? -1 : d[1]==dist2 ? 0 : 1;
		}
	}

}
