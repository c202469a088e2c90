/*
 * Builds one announcement by joining prerecorded clips from soundDir into a single mp3 at
 * TibetanPath, then plays it with one shared MediaPlayer, waiting one second between repeats.
 * Callers use the lazily created singleton and enter through addPlayVoiceList or the
 * package-private playVoice. Both call makeMp3, which prepares the output file and lets
 * writeMengWenMp3 assemble clips from the text's five space-separated fields. The player is
 * released and nulled after each clip, so every repeat creates a fresh player whose listener
 * captures the next index. A finished chain or an IOException ends in TtsPlayer.completPlay, and
 * onDestroy cancels a pending repeat.
 */
package shine.shineplayer.view.tts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import io.reactivex.disposables.Disposable;
import io.reactivex.internal.operators.single.SingleDelayWithCompletable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import shine.shineplayer.InfoUtil;
import shine.shineplayer.log.GLog;

//变成单例模式
public class TibetanPlayer {

    private int mySound ;

    /**
     * 请放在单独的文件夹，不要单独放在sdcard
     */
    private  final String  TibetanPath = "/sdcard/MediaPlay/tibetan.mp3";

    /**
     * sound资源声音
     */
    private  final String soundDir = "/extdata/work/show/sound/";
    /**
     * Null whenever no clip is loaded, because completion listeners and IOException handlers
     * release and null it. The playVoice methods create a new player, with its own listener, only
     * when they find it null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set true by addPlayVoiceList and cleared after the last repeat in the private
     * playVoice, on a playback error there, or by onDestroy. While it is true, new calls only
     * append to the list.
     */
    private boolean isPlaying;

    /**
     * Holds the latest pending one-second delay before a repeat so onDestroy can dispose it; each
     * scheduled repeat overwrites it.
     */
    private Disposable repeatDisposable;
    /*待播放的队列*/

    private ArrayList<VoiceInfo> playVoiceList=new ArrayList<>();


    private static TibetanPlayer tibetanPlayer;

    private TibetanPlayer() {
    }

    /**
     * Creates the instance on the first call and returns that same instance on later calls.
     */
    public static TibetanPlayer getInstance(){
        if (null == tibetanPlayer) {
            tibetanPlayer = new TibetanPlayer();
        }
        return tibetanPlayer;
    }

    /**
     * When idle, plays this info's text at once, starting at index 0 and repeating voiceInfo.count
     * times. Unlike the package-private playVoice, it does not trim four characters from each end
     * of the text.
     */
    public void addPlayVoiceList(VoiceInfo voiceInfo, Context context){
        playVoiceList.add(voiceInfo);

        if(!isPlaying){

            isPlaying=true;

            String mp3 = makeMp3(voiceInfo.text);

            playVoice(mp3,voiceInfo.count,0,context);

        }
    }

    /**
     * Plays repeat number index of count for an already built mp3 path. A player made here gets a
     * listener bound to this call's index. The listener either schedules index+1 after one second
     * or clears isPlaying and notifies TtsPlayer. With count 3, calls run with index 0, 1 and 2;
     * after index 2 the test 2+1<3 fails and the chain ends.
     */
    @SuppressLint("CheckResult")
    private void playVoice(final String mp3, final int count, final int index, final Context context) {
        GLog.enter("TibetanPlayer playVoice");

        if(mediaPlayer==null){

            mediaPlayer=new MediaPlayer();

            mediaPlayer.setOnCompletionListener(mp -> {
                // Releasing and nulling here makes the scheduled call construct a new player whose
                // listener captures index+1; reusing this player would keep this listener and its
                // old index.
                mediaPlayer.release();
                mediaPlayer = null;

                try {
                    // Blocks the thread that delivers the completion callback for 300 ms before
                    // the delay below is scheduled.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (index + 1 < count) {
                    // The value is emitted after one second on RxJava's default computation
                    // scheduler, so the next playVoice runs off the callback thread.
                    repeatDisposable = SingleDelayWithCompletable.just("")
                            .delay(1, TimeUnit.SECONDS)
                           .subscribe(s -> playVoice(mp3, count, index+1, context), Throwable::printStackTrace);
                } else {

                    if(mediaPlayer!=null){
                        mediaPlayer.stop();
                        mediaPlayer.release();
                    }

                    // Clearing the flag lets the next addPlayVoiceList start playback again.
                    isPlaying=false;

                    TtsPlayer.getInstance(context).completPlay();

                }
            });

        }



        // A player that is still playing is stopped and reset so setDataSource can be called on
        // it; a new player is already idle.
        if(mediaPlayer.isPlaying()){
            mediaPlayer.stop();
            mediaPlayer.reset();
        }

        try {
            mediaPlayer.setDataSource(mp3);
            mediaPlayer.prepare();
            GLog.error("开始播放");
            mediaPlayer.start();
        } catch (IOException e) {
            // A failed load or prepare discards the player and runs the same ending as a normal
            // finish, so the repeat chain stops here.
            GLog.error("mediaPlayer io error :"+e);

            mediaPlayer.release();
            mediaPlayer=null;
            isPlaying=false;

            TtsPlayer.getInstance(context).completPlay();
        }


        GLog.exit("TibetanPlayer playVoice");
    }

    /**
     * Plays a VoiceInfo whose text carries four extra characters at each end. For count above 1,
     * this method's own listener hands over to the private playVoice at index 1, whose listeners
     * continue up to count. Otherwise the listener notifies TtsPlayer. This method never sets
     * isPlaying, and it may change the system music volume.
     */
    @SuppressLint("CheckResult")
    void  playVoice(VoiceInfo voiceInfo,final int count, final Context context) {
        // The trim below mutates the caller's voiceInfo.text: a 20-character text keeps characters
        // 4 to 15, and a text shorter than 8 characters throws StringIndexOutOfBoundsException.
        GLog.enter("TibetanPlayer playVoice");


        /*为兼容平台下发的数据格式*/
        voiceInfo.text = voiceInfo.text.substring(4,voiceInfo.text.length()-4);


        GLog.info("info.text:"+ voiceInfo.text);


        String mp3 = makeMp3(voiceInfo.text);

        GLog.error("mp3:"+mp3);

        // An empty path means the fields did not match or a clip was missing, so nothing plays and
        // TtsPlayer is told at once.
        if(mp3 ==null || "".equals(mp3)){

            TtsPlayer.getInstance(context).completPlay();

            return;
        }

        if(mediaPlayer==null){

            mediaPlayer=new MediaPlayer();

            mediaPlayer.setOnCompletionListener(mp -> {
                mediaPlayer.release();
                mediaPlayer = null;

                if (1 < count) {
                    GLog.error("播下一个");
                    repeatDisposable = SingleDelayWithCompletable.just("")
                            .delay(1, TimeUnit.SECONDS)
                            .subscribe(s -> playVoice(mp3, count, 1, context), Throwable::printStackTrace);
                } else {
                    TtsPlayer.getInstance(context).completPlay();

                }
            });
        }

        if(mediaPlayer!=null&& mediaPlayer.isPlaying()){
            mediaPlayer.stop();
            mediaPlayer.reset();
        }


        try {

            mediaPlayer.setDataSource(mp3);

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int streamVolume = am.getStreamVolume(
                    AudioManager.STREAM_MUSIC);
            int maxValume = am
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // volume is a percentage of the music stream maximum: with maxValume 15, "50" gives
            // (int)(0.5*15)=7. The value is written to the device-wide STREAM_MUSIC level and is
            // not restored. A non-numeric value throws NumberFormatException, which the
            // IOException handler does not catch.
            if(voiceInfo.volume!=null&&!"".equals(voiceInfo.volume)){

                int volume=(int)(Integer.parseInt(voiceInfo.volume)/100f *maxValume);

                am.setStreamVolume(AudioManager.STREAM_MUSIC,volume,AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }


            mediaPlayer.prepare();
            GLog.error("开始播放");
            mediaPlayer.start();
        } catch (IOException e) {
            GLog.error("mediaPlayer io error :"+e);

            mediaPlayer.release();
            mediaPlayer=null;

            TtsPlayer.getInstance(context).completPlay();
            return;
        }


        GLog.exit("TibetanPlayer playVoice");
    }



    /**
     * Creates /sdcard/MediaPlay/ and the output file if missing and passes each newly made one to
     * InfoUtil.chmodFileDir. A failed createNewFile is only logged, and the write is still
     * attempted. Returns TibetanPath on success or an empty string on any failure.
     */
    private String  makeMp3(String text){

        GLog.info("TibetanPlayer makeMp3");

        File file = new File(TibetanPath);

        if(!file.exists()) {

            File fileDir = new File("/sdcard/MediaPlay/");

            if(!fileDir.exists()){
                boolean ismak =  fileDir.mkdirs();
                GLog.info("创建目录:"+ismak);

                InfoUtil.chmodFileDir(fileDir);

            }

            try {

                boolean created =  file.createNewFile();

                GLog.info("创建文件:"+created);

                InfoUtil.chmodFileDir(file);

            } catch (IOException e) {
                GLog.error("create mp3 failed");
            }
        }

       String playPath = writeMengWenMp3(text,file);

        GLog.info("TibetanPlayer makeMp3");




        return playPath;
    }


    /**
     * Truncates the file and writes, in order, H.mp3, one clip per digit of the number, the room
     * clip, D.mp3, the type clip and Q.mp3. After the stream opens, every return passes through
     * the finally block. On the success path this closes the stream a second time, which has no
     * effect on a FileOutputStream.
     */
    private String writeMengWenMp3(String text, File file) {
        GLog.info("TibetanPlayer writeExaminationMp3");
        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            GLog.error("file not find:"+file.getPath());
            return "";
        }


        try {
        //文本需为空格分隔的5段：第2段含号码，第4段为诊室名，第5段为类型
        String[] splitText = text.split(" ");

        // The split is on single spaces, so two adjacent spaces add an empty field and change the
        // count.
        if(splitText.length!=5){
            GLog.info("text size is short:"+file.getPath());
            return "";
        }

        if(!writeFirstFile("H.mp3",outputStream)){
            return "";
        }


        // For a second field "复12号", the split gives "复12" and the prefix check leaves "12", so
        // the loop writes 1.mp3 then 2.mp3.
        String[] numArray = splitText[1].split("号");

        String num = numArray[0];

        //去掉复|过前缀
        if(num.startsWith("复") || num.startsWith("过")){
            String home = num.substring(0, 1);

            num = num.substring(1);
        }

        // A character that is not a decimal digit makes Integer.parseInt throw
        // NumberFormatException out of this method.
        for (int i = 0, length = num.length(); i < length; i++) {

            String str = num.substring(i, i + 1);

            String fileName = getExaminationFrontMp3Name(str);
            if ("".equals(fileName)) {
                return "";

            }

            if(!writeNotFirstFile(fileName,outputStream )){
                return "";
            }
        }

        String roomName = splitText[3];

        String fileName = getMengOtherMp3Name(roomName);

        if ("".equals(fileName)) {
            return "";
        }

        if(!writeNotFirstFile(fileName,outputStream)){
            return "";
        }


        if(!writeNotFirstFile("D.mp3",outputStream)){
            return "";
        }

        // A type outside the four cases writes no type clip, and the build still continues to
        // Q.mp3.
        String type = splitText[4];
        //"就诊"，"抽血"，"取药"，"检查"；
        switch (type){
            case "就诊":
                if(!writeNotFirstFile("JZ.mp3",outputStream)){
                    return "";
                }
                break;
            case "抽血":
                if(!writeNotFirstFile("CX.mp3",outputStream)){
                    return "";
                }
                break;
            case "取药":
                if(!writeNotFirstFile("QY.mp3",outputStream)){
                    return "";
                }
                break;
            case "检查":

                if(!writeNotFirstFile("JC.mp3",outputStream)){
                    return "";
                }
                break;

        }

        if(!writeNotFirstFile("Q.mp3",outputStream)){
            return "";
        }

        try {
            outputStream.close();
        } catch (IOException e) {
            GLog.error("outputStream close io error");
            return "";
        }

        GLog.exit("TibetanPlayer writeExaminationMp3");

        return TibetanPath;
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                GLog.error("outputStream close io error");
            }
        }

    }

    /**
     * Copies the whole clip in reads of up to 1024 bytes; both branches write exactly the bytes
     * read. Returns false if the clip is missing or a read or write fails.
     */
    private boolean writeFirstFile(String fileName, FileOutputStream outputStream){
        GLog.enter("TibetanPlayer writeFirstFile");


        String filePath = soundDir + fileName;

        try {

            InputStream inputStream = new FileInputStream(filePath);

            byte[] buffer = new byte[1024];

            int length;

            while((length=inputStream.read(buffer))!=-1){

                if(length!=1024){

                    outputStream.write(buffer,0,length);
                    outputStream.flush();

                }else{

                    outputStream.write(buffer);
                    outputStream.flush();

                }
            }

            inputStream.close();

        } catch (FileNotFoundException e) {
            GLog.error("file not find");
            return false;
        } catch (IOException e) {

            e.printStackTrace();
            return false;
        }

        GLog.exit("TibetanPlayer writeFirstFile");

        return true;
    }

    /**
     * Copies the whole clip, as writeFirstFile does. The first read stores up to 1014 bytes at
     * buffer offset 10, and the write starts at that same offset, so no bytes are skipped. A
     * 3000-byte clip is written as 1014, 1024, then 962 bytes.
     */
    private boolean writeNotFirstFile(String fileName, FileOutputStream outputStream){

        GLog.enter("TibetanPlayer writeNotFirstFile");
        String filePath = soundDir + fileName;

        try {

            InputStream inputStream = new FileInputStream(filePath);

            byte[] buffer = new byte[1024];

            int length = inputStream.read(buffer,10,1024-10);

            if(length !=-1){
                outputStream.write(buffer,10,length);
                outputStream.flush();
            }

            while((length=inputStream.read(buffer))!=-1){
                outputStream.write(buffer,0,length);
                outputStream.flush();
            }

            inputStream.close();

        } catch (FileNotFoundException e) {
            GLog.error("file not find:"+filePath);
            return false;
        } catch (IOException e) {
            GLog.error("io error");
            return false;
        }

        GLog.exit("TibetanPlayer writeNotFirstFile");

        return true;
    }

    /**
     * Integer.parseInt also accepts non-ASCII decimal digits, such as full-width ones, so those
     * map to the same clips.
     */
    private String getExaminationFrontMp3Name(String num) {
        GLog.enter("TibetanPlayer getExaminationFrontMp3Name");
        // 31 = 3 ,1; 10= 1,0
        int ans = Integer.parseInt(num);

        String s = "";

        switch(ans){
            case 0:
                s = "0.mp3";
                break;

            case 1:
                s = "1.mp3";
                break;
            case 2:
                s = "2.mp3";
                break;
            case 3:
                s = "3.mp3";
                break;
            case 4:
                s = "4.mp3";
                break;
            case 5:
                s = "5.mp3";
                break;
            case 6:
                s = "6.mp3";
                break;
            case 7:
                s = "7.mp3";
                break;
            case 8:
                s = "8.mp3";
                break;
            case 9:
                s = "9.mp3";
                break;
        }

        GLog.exit("TibetanPlayer getExaminationFrontMp3Name");

        return s;
    }

    /**
     * Matches the room name exactly, including any trailing numeral character; the default empty
     * string makes writeMengWenMp3 abort.
     */
    private String getMengOtherMp3Name(String name) {
        GLog.enter("TibetanPlayer getExaminationOtherMp3Name");
        String s = "";

        switch(name){
            case "CT室":
                s = "CT.mp3";
                break;
            case "DR室":
                s = "DR.mp3";
                break;
            case "彩超室一":
                s = "CCS1.mp3";
                break;
            case "彩超室二":
                s = "CCS2.mp3";
                break;
            case "彩超室":
                s = "CCS.mp3";
                break;
            case "抽血室":
                s = "CXS.mp3";
                break;
            case "儿科诊室":
                s = "EKZS.mp3";
                break;
            case "儿科诊室一":
                s = "EKZS1.mp3";
                break;
            case "儿科诊室二":
                s = "EKZS2.mp3";
                break;
            case "儿科诊室三":
                s = "EKZS3.mp3";
                break;
            case "儿科诊室四":
                s = "EKZS4.mp3";
                break;
            case "耳鼻喉科诊室":
                s = "EBHKZS.mp3";
                break;
            case "耳鼻喉科诊室一":
                s = "EBHKZS1.mp3";
                break;
            case "耳鼻喉科诊室二":
                s = "EBHKZS2.mp3";
                break;
            case "放射科DR室":
                s = "FSKDRS.mp3";
                break;
            case "分诊台":
                s = "FZT.mp3";
                break;
            case "妇产科诊室":
                s = "FCKZS.mp3";
                break;
            case "妇产科诊室一":
                s = "FCKZS1.mp3";
                break;
            case "妇产科诊室二":
                s = "FCKZS2.mp3";
                break;
            case "妇产科诊室三":
                s = "FCKZS3.mp3";
                break;
            case "妇科专家门诊":
                s = "FCKZJMZ.mp3";
                break;
            case "腹部彩超室":
                s = "FBCCS.mp3";
                break;
            case "腹部彩超室一":
                s = "FBCCS1.mp3";
                break;
            case "腹部彩超室二":
                s = "FBCCS2.mp3";
                break;
            case "腹部彩超室三":
                s = "FBCCS3.mp3";
                break;
            case "腹部彩超室四":
                s = "FBCCS4.mp3";
                break;
            case "核磁室":
                s = "HCS.mp3";
                break;
            case "康复科诊室":
                s = "KFKZS.mp3";
                break;
            case "口腔科诊室":
                s = "KQKZS.mp3";
                break;
            case "口腔科诊室一":
                s = "KQKZS1.mp3";
                break;
            case "口腔科诊室二":
                s = "KQKZS2.mp3";
                break;
            case "口腔科诊室三":
                s = "KQKZS3.mp3";
                break;
            case "内科普通门诊":
                s = "NKPTMZ.mp3";
                break;
            case "内科普通门诊一":
                s = "NKPTMZ1.mp3";
                break;
            case "内科普通门诊二":
                s = "NKPTMZ2.mp3";
                break;
            case "内科诊室":
                s = "NKMZ.mp3";
                break;
            case "内科专家门诊":
                s = "NKZJMZ.mp3";
                break;
            case "内科专家门诊一":
                s = "NKZJMZ1.mp3";
                break;
            case "内科专家门诊二":
                s = "NKZJMZ2.mp3";
                break;
            case "内科专科门诊":
                s = "NKZKMZ.mp3";
                break;
            case "普通外科门诊":
                s = "PTWKMZ.mp3";
                break;
            case "取药窗口":
                s = "QYCK.mp3";
                break;
            case "取药窗口一":
                s = "QYCK1.mp3";
                break;
            case "取药窗口二":
                s = "QYCK2.mp3";
                break;
            case "取药窗口三":
                s = "QYCK3.mp3";
                break;
            case "取药窗口四":
                s = "QYCK4.mp3";
                break;
            case "疼痛门诊":
                s = "TTMZ.mp3";
                break;
            case "外科诊室":
                s = "WKZS.mp3";
                break;
            case "外科专家门诊":
                s = "WKZJMZ.mp3";
                break;
            case "外科专科门诊":
                s = "WKZKMZ.mp3";
                break;
            case "心电图室":
                s = "XDTS.mp3";
                break;
            case "心血管彩超室":
                s = "XXGCCS.mp3";
                break;
            case "眼科诊室":
                s = "YKZS.mp3";
                break;
            case "医疗保健门诊":
                s = "YLBJMZ.mp3";
                break;
            case "医疗保健专家门诊":
                s = "YLBJZJMZ.mp3";
                break;

            default:
                s = "";
                break;
        }

        GLog.exit("TibetanPlayer getExaminationOtherMp3Name");

        return s;
    }

    /**
     * Does not call TtsPlayer.completPlay. The singleton stays usable afterwards, because the next
     * playVoice creates a new player.
     */
    public void  onDestroy(){
        if(repeatDisposable!=null){
            repeatDisposable.dispose();
        }
        isPlaying=false;
        if(mediaPlayer !=null){
            if(mediaPlayer.isPlaying()){
                mediaPlayer.pause();
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer =null;
        }
    }
}
