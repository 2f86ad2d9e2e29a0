/*
 * Holds one score row from DBAdapter: ID, dateline text in D and score in S.
 */
package net.ixnomex.android.data;

public class Score {

	public int ID = -1;
	public String D;
	public int S;
	
	public Score() { 
		//default cons.
	}
	
	@Override
	public String toString() {
		String itemInfo = "";
		itemInfo += ID + "、" + D + "\n";
		itemInfo += S + "\n";
		return itemInfo;
	}
}
