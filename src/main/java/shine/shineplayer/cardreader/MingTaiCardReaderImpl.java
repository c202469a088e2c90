/*
 * Concrete subclass of MingTaiCardReader with no added members of its own.
 */
package shine.shineplayer.cardreader;

public class MingTaiCardReaderImpl extends MingTaiCardReader{
}
