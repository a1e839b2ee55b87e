/*
 * Compile-time boolean switches; interface fields are implicitly public static final, so the
 * fields written with and without modifiers behave the same.
 */
package ht.update.phoneupdate;

interface Debug {
	
	public static final boolean UseOBBMode = false; //是否為obb模式
	public static final boolean UseActivityLoadingBar = true;
	public static final boolean EnableOptimize = true;  //是否開啟 遊戲已經時做優化
	public static final boolean EnableTrackEvent = false;
	
	boolean EnableCheckFile      = true;  //檔案完整性認證
	boolean EnableSecondCRCCheck = false;  //是否開啟遊戲OBB的CRC第2道認證
	
}
