/*
 * Holds one jtbz row filled by DBAdapter; toString puts ID with T, then C and P, on separate
 * lines.
 */
package net.ixnomex.android.data;

public class Jtbz {

	public int ID = -1;
	public String T;
	public String C;
	public int P;
	
	public Jtbz() { 
		//default cons.
	}
	
	@Override
	public String toString() {
		String itemInfo = "";
		itemInfo += ID + "、" + T + "\n";
		itemInfo += C + "\n";
		itemInfo += P + "\n";
		return itemInfo;
	}
}
