/*
 * Maps the printer control API paths to numeric ids 1 to 9 and back, and pairs an id with a path
 * in a small value object. pathToId and idToPath are inverses over the same nine entries, and
 * resolvePath applies that table to the instance's id.
 */
package eu.dradelio.mfp1.npa;

public class ControlPath {
	public int id;
	public String path;
	
	public ControlPath(){}
	
	public ControlPath(int i, String p) {
		id = i;
		path = p;
	}
	
	/**
	 * Exact, case-sensitive match: any other path yields 0, and a null path throws
	 * NullPointerException. For example, "/gcp/control" gives 3, and idToPath(3) gives it back.
	 */
	public static int pathToId(String p) {
		int api = 0;
		if(p.equals("/scan/control")) {
			api = 1;
		} else if(p.equals("/copy/control")) {
			api = 2;
		} else if(p.equals("/gcp/control")) {
			api = 3;
		} else if(p.equals("/device/setting/cleaning")) {
			api = 4;
		} else if(p.equals("/device/setting/scanback")) {
			api = 5;
		} else if(p.equals("/device/setting/reports")) {
			api = 6;			
		} else if(p.equals("/device/setting/ecomode")) {
			api = 7;
		} else if(p.equals("/device/setting/initsetup")) {
			api = 8;
		} else if(p.equals("/device/setting/swupdate")) {
			api = 9;
		}
		
		
		return api;
	}
	
	/**
	 * Any id outside 1 to 9 returns null, including the 0 that pathToId gives for an unknown path.
	 */
	public static String idToPath(int i) {
		String p = null;
		
		if(i == 1) {
			p = "/scan/control";
		} else if(i == 2) {
			p = "/copy/control";
		} else if(i == 3) {
			p = "/gcp/control";
		} else if(i == 4) {
			p = "/device/setting/cleaning";
		} else if(i == 5) {
			p = "/device/setting/scanback";
		} else if(i == 6) {
			p = "/device/setting/reports";
		} else if(i == 7) {
			p = "/device/setting/ecomode";
		} else if(i == 8) {
			p = "/device/setting/initsetup";
		} else if(i == 9) {
			p = "/device/setting/swupdate";
		}
		
		return p;
	}
	
	public int getId() {
		return id;
	}
	
	public String getPath() {
		return path;
	}
	
	/**
	 * Derives the path from id alone through the same table as idToPath; the path field is not
	 * consulted, so the two fields can disagree.
	 */
	public String resolvePath() {	
		String resolvePath= null;
		if (id == 1) {
			resolvePath = "/scan/control";
		} else if (id == 2) {
			resolvePath = "/copy/control";
		} else if (id == 3) {
			resolvePath= "/gcp/control";
		} else if (id == 4) {
			resolvePath= "/device/setting/cleaning";
		} else if (id == 5) {
			resolvePath= "/device/setting/scanback";
		} else if (id == 6) {
			resolvePath= "/device/setting/reports";
		} else if (id == 7) {
			resolvePath= "/device/setting/ecomode";
		} else if (id == 8) {
			resolvePath= "/device/setting/initsetup";
		} else if (id == 9) {
			resolvePath= "/device/setting/swupdate";
		}
		return resolvePath;
	}
}
