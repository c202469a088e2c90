package shine.shineplayer.meeting;

public class SizeConfig {
    public int w;
    public int h;
    public int mb;
    public int mt;
    public int pl;
    public int pr;
    public int pt;
    public int pb;

    public int ml;
    public int mr;

    /**
     * Width, left/right margins and paddings scale by rateInwidth; height and top/bottom ones
     * scale by rateInheight. Casts truncate, so 15 * 1.5 = 22.5 gives 22.
     */
    public SizeConfig(int w, int h, int mb, int mt, int pl, int pr, int pt, int pb, int ml, int mr,float rateInwidth,float rateInheight){
        this.w = (int) (w*rateInwidth);
        this.h = (int)(h*rateInheight);
        this.mb = (int)(mb*rateInheight);
        this.mt = (int)(mt*rateInheight);
        this.pl = (int)(pl*rateInwidth);
        this.pr = (int)(pr*rateInwidth);
        this.pt = (int)(pt*rateInheight);
        this.pb = (int)(pb*rateInheight);
        this.ml = (int)(ml*rateInwidth);
        this.mr = (int)(mr*rateInwidth);
    }
}
