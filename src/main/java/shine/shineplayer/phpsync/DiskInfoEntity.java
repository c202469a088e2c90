/*
 * Disk figures for one path, produced by StringExecuteUtil.diskSpace and collected by
 * DiskInfoUtil.
 */
package shine.shineplayer.phpsync;

public class DiskInfoEntity {
	
	public String TotalSize;
	public String UsedSize;
	public String Available;
	public String UsePrecent;
	public String path;

}
