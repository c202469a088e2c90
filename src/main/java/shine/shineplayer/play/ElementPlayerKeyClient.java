/*
 * Filters key events reaching a Crosswalk view owned by an ElementPlayerImpl. Every key code is
 * logged. A fixed set of codes (KEY_TOP, KEY_TOP2, Home, KEY_BACK and media next, previous and
 * rewind) is then reported as handled, so the view does not act on them, while all other keys are
 * left to the view's own handling.
 */
package shine.shineplayer.play;

import android.annotation.SuppressLint;
import android.view.KeyEvent;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

import shine.shineplayer.log.GLog;

class ElementPlayerKeyClient extends  XWalkUIClient {
    /**
     * Player whose readString buffer and elementManager the input branch below reads and writes.
     */
    final ElementPlayerImpl owner;
    ElementPlayerKeyClient(ElementPlayerImpl owner, XWalkView view) {
        super(view);
        this.owner = owner;
    }
    @SuppressLint("CheckResult")
    @Override
    public boolean shouldOverrideKeyEvent(XWalkView view, KeyEvent event) {
        // Logs before any filtering, so keys that the view later receives are logged too.
        GLog.info("KeyEvent:" + event.getKeyCode());
        // Constant comparison; the raw input branch only runs when it holds.
        if ("no_system".equals("medical_advice")) {
            if (event.getKeyCode() == ShineKeyEvent.KEY_TOP ||
                    event.getKeyCode() == ShineKeyEvent.KEY_TOP2 ||
                    event.getKeyCode() == KeyEvent.KEYCODE_HOME ||
                    event.getKeyCode() == ShineKeyEvent.KEY_BACK ||
                    event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT ||
                    event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS ||
                    event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND
                    )
                return true;
            if(ShineKeyEvent.KEY_ENTER == event.getKeyCode()){
                Flowable
                        .just(owner.readString)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe( s -> {
                            String jsAction = "onRawInput('"+ owner.readString+"')";
                            owner.elementManager.loadJsMethod(jsAction);
                        }, Throwable::printStackTrace);
            } else {
                owner.readString += KeyEvent.keyCodeToString(event.getKeyCode());
            }
            return false;
        }
        // Returning true tells Crosswalk the host has handled the key, so the view skips it. For
        // example, KEYCODE_MEDIA_NEXT gives true and is swallowed, while KEY_ENTER (66) is not in
        // the list, gives false and is left to the page.
        return event.getKeyCode() == ShineKeyEvent.KEY_TOP ||
                event.getKeyCode() == ShineKeyEvent.KEY_TOP2 ||
                event.getKeyCode() == KeyEvent.KEYCODE_HOME ||
                event.getKeyCode() == ShineKeyEvent.KEY_BACK ||
                event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT ||
                event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS ||
                event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND;
    }
}
