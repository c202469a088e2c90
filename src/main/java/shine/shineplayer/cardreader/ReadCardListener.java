/*
 * Callbacks a card reader reports to, each tagged with readType: identity data, an M1 id, social
 * card data, or a status text.
 */
package shine.shineplayer.cardreader;

public interface ReadCardListener {
    
    void onReadIdSucceed(IdentityInfo identityInfo, int readType);

    void onReadResult(final int readType, final String showInfo);

    void onReadM1Succeed(String id, int readType);
    
    void onReadSCCSucceed(SocialCardInfo socialCardInfo, int readType);
}
