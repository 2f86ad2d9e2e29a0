/*
 * Holds one question row filled by DBAdapter's converter; toString prints ID with T, then A to D,
 * V and M, each on its own line.
 */
package net.ixnomex.android.data;

public class Question {

	public int ID = -1;
	public String T;
	public String A;
	public String B;
	public String C;
	public String D;
	public String V;
	public int E;
	public int M;
	public int o;
	public char MY;
	public Question() { 
		//default cons.
	}
	
	@Override
	public String toString() {
		String itemInfo = "";
		itemInfo += ID + "、" + T + "\n";
		itemInfo += A + "\n";
		itemInfo += B + "\n";
		itemInfo += C + "\n";
		itemInfo += D + "\n";
		itemInfo += V + "\n";
		itemInfo += M + "\n";
		return itemInfo;
	}
}
