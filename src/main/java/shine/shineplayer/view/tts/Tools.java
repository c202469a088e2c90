/*
 * Converts a numeric speed string into a speed string from 0 to 100, scaling the ranges below 1000
 * and from 1001 upward differently.
 */
package shine.shineplayer.view.tts;

public class Tools {

    public static String GetSpeed(String iSpeed)
    {
        String ixfSpeed = "";
        int i_Speed = GetIntAttr(iSpeed);

        // 1000 becomes 999 and so stays in the lower band, giving ceil(49.95)=50. 500 gives 25,
        // 1001 gives ceil(1.58)+50=52, and large values clamp to 100.
        if (i_Speed == 1000)
        {
            i_Speed--;
        }

        if (i_Speed < 0)
        {
            ixfSpeed = "0"; // speed 不能小于0
        }
        else if (i_Speed < 1000)
        {
            ixfSpeed = (int) Math.ceil(i_Speed * 50.0 / 1000.0) + "";
        }
        else
        {
            ixfSpeed = (int) Math.ceil(i_Speed * 50.0 / 31768.0) + 50 + "";
        }

        int speed = Integer.valueOf(ixfSpeed);
        if (speed > 100)
        {
            ixfSpeed = "100";
        }
        else if (speed < 0)
        {
            ixfSpeed = "0";
        }

        return ixfSpeed;
    }


    /**
     * Null gives 0; a non-numeric string throws NumberFormatException.
     */
    public static int GetIntAttr(String sInput)
    {
        if (sInput != null)
        {
            return Integer.parseInt(sInput);
        }
        return 0;
    }

}
