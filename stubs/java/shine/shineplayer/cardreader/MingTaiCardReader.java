package shine.shineplayer.cardreader;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the MingTai card reader's driver SDK (the reader is absent on these machines).
 * <p>
 * The card "presented to the reader" is the file {@code <app files dir>/card.json}
 * ({@link Context#getFilesDir()} of the context given to {@link #init}), a JSON object:
 * <ul>
 * <li>{@code "type"}: 1 ID card, 2 social-security card, 3 M1 card;</li>
 * <li>ID card: {@code name, sex, nation, birth, address, department, iDNo, effectDate, expireDate};</li>
 * <li>social-security card: the properties of SocialCardInfo ({@code name, sex, nation, birth,
 * iDNo, cardNumber, effectDate, expireDate});</li>
 * <li>M1 card: {@code id}.</li>
 * </ul>
 * {@link #read} reads the file on a worker thread, each read in turn. A card of the type asked for
 * is reported through onReadIdSucceed / onReadSCCSucceed / onReadM1Succeed; no reader (not
 * init'ed or closed), no card file or a card of another type is reported through onReadResult
 * with a message. Every callback carries the read type unchanged, as ReadCardListener says.
 */
public class MingTaiCardReader {
    public static final String CARD_FILE = "card.json";
    private static MingTaiCardReader instance;

    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), r -> {
                Thread t = new Thread(r, "MingTaiCardReader");
                t.setDaemon(true);
                return t;
            });
    private volatile File cardFile;
    private volatile ReadCardListener listener;

    public static synchronized MingTaiCardReader getInstance() {
        if (instance == null) {
            instance = new MingTaiCardReader();
        }
        return instance;
    }

    /** Opens the reader; the card file is looked for in context's files dir. */
    public void init(Context context) {
        cardFile = new File(context.getFilesDir(), CARD_FILE);
    }

    public void setReadCardListener(ReadCardListener listener) {
        this.listener = listener;
    }

    /**
     * @param type 1 ID card, 2 social-security card, 3 M1 card (M1 sector, block and key in info
     *             are not checked by the stand-in)
     */
    public void read(final int type, ReadCardInfo info) {
        worker.execute(() -> readCard(type));
    }

    /** Drops the reads not yet run. */
    public void cancelListening() {
        worker.getQueue().clear();
    }

    /** Closes the reader: later reads report that there is no reader. */
    public void close() {
        cardFile = null;
    }

    private void readCard(int type) {
        ReadCardListener l = listener;
        File file = cardFile;
        if (l == null) {
            return;
        }
        if (file == null) {
            l.onReadResult(type, "读卡器未打开");
            return;
        }
        if (!file.isFile()) {
            l.onReadResult(type, "未检测到卡片");
            return;
        }
        JSONObject card;
        try (InputStream in = new FileInputStream(file)) {
            card = JSON.parseObject(in, JSONObject.class);
        } catch (Exception e) {
            l.onReadResult(type, "读卡失败: " + e);
            return;
        }
        if (card == null || card.getIntValue("type") != type) {
            l.onReadResult(type, "未检测到卡片");
        } else if (type == 1) {
            l.onReadIdSucceed(new IdentityInfo(card.getString("address"), card.getString("sex"), card.getString("birth"),
                    card.getString("department"), card.getString("effectDate"), card.getString("expireDate"),
                    card.getString("iDNo"), card.getString("name"), card.getString("nation")), type);
        } else if (type == 2) {
            l.onReadSCCSucceed(card.toJavaObject(SocialCardInfo.class), type);
        } else if (type == 3) {
            l.onReadM1Succeed(card.getString("id"), type);
        } else {
            l.onReadResult(type, "不支持的卡类型");
        }
    }

    /** What to read; readNeedCode and count are the SDK's options, the rest select the M1 block. */
    public class ReadCardInfo {
        public boolean readNeedCode;
        public int count;
        public int addr;
        public int nSector;
        /** 0 key A, 1 key B */
        public int type;
        /** the key, 12 hex digits */
        public String key;
    }
}
