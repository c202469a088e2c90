/*
 * Mutable holder for two password strings and the index of the app to open.
 */
package shine.shineplayer.appset;

public class AppSetInfo
{
    public String newMd5Pwd;
    public String oldMd5Pwd;
    public int openAppIndex;
}
