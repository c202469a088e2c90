/*
 * Scale factor num/den converting template lengths to screen pixels.
 */
package shine.shineplayer.xml;

import android.util.Log;

public class Rational {
	public float num;
	public float den;
	public Rational(float num,float den){
		if(den == 0){
			this.den = 1;
			Log.e("info", "rational 分母不能为0");
		}else{
			this.num = num;
			this.den = den;
		}
	}

	public float getRate() {
		return num / den;
	}
	
	public int getRealLenByCur(int currentPro) {
		// Rounds up: 1080/720 applied to 50 gives 75; a zero den leaves num 0, so results are 0.
		return (int) Math.ceil(currentPro * num / den);
	}

}
