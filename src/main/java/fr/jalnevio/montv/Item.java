/*
 * Plain data record for one catalogue entry. kind holds LIVE, FILM or SERIES, the strings start
 * empty rather than null, and the numeric fields start at zero until filled.
 */
package fr.jalnevio.montv;

/** One playable entry coming from the provider catalogue. */
public class Item {
	public static final int LIVE = 0;
	public static final int FILM = 1;
	public static final int SERIES = 2;

	public int kind;
	public String name = "";
	public String url = "";
	public String logo = "";
	public String xid = "";
	public String cat = "";

	public int arch;
	public int year;
	public long added;
	public double rating;

	public Item() {
	}

	public Item(int kind, String name, String url, String logo, String xid) {
		this.kind = kind;
		this.name = name;
		this.url = url;
		this.logo = logo;
		this.xid = xid;
	}
}
