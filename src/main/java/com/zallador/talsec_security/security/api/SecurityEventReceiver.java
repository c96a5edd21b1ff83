/*
 * Receives in-process broadcasts that carry an event name and forwards each recognised name to one
 * callback method. The constructor requires a ThreatListener; the StatusListener is optional.
 * registerReceiver must be called before any events arrive, and unregisterReceiver stops delivery.
 * onReceive reads the event name from an extra and maps it to an index from 0 to 16 with a hash
 * switch followed by an equals check, then calls the matching listener method. Every extra key,
 * action, message and expected event name is built the same way: decode is run on a byte array,
 * and the result is turned into an interned UTF-8 string.
 */
package com.zallador.talsec_security.security.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zallador.talsec.security.AdditiveMixer;
import com.zallador.talsec.security.BitMath;
import com.zallador.talsec.security.BitSelect;
import com.zallador.talsec.security.MaskMixer;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Holds the two listeners for its whole life, since both fields are final. Each string it needs is
 * rebuilt from bytes at the moment of use rather than cached, apart from the two public constants.
 */
public class SecurityEventReceiver extends BroadcastReceiver {
    static {
        byte[] nameBytes = {};
        decode(nameBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        EXTRA_NAME = new String(nameBytes, charset).intern();
        byte[] valueBytes = {};
        decode(valueBytes, new byte[]{});
        EXTRA_VALUE = new String(valueBytes, charset).intern();
    }

    public static final String EXTRA_NAME;
    public static final String EXTRA_VALUE;
    /**
     * Never null, because the constructor rejects null. It receives the threat events and the list
     * of detected items.
     */
    public final ThreatListener listener;
    /**
     * May be null. Every status dispatch in onReceive checks it first, so a receiver built without
     * it ignores status events.
     */
    public final StatusListener callback;

    /**
     * Fails fast on a null threat listener, so onReceive can call listener methods without a null
     * check. A null status callback is accepted.
     */
    public SecurityEventReceiver(ThreatListener listener, StatusListener callback) {
        if (listener != null) {
            this.listener = listener;
            this.callback = callback;
        } else {
            // The exception message is decoded at the moment of the throw, in the same way as
            // every other string here.
            byte[] messageBytes = {};
            decode(messageBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String message = new String(messageBytes, charset).intern();
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Subscribes this instance through LocalBroadcastManager, so only broadcasts sent inside this
     * app's process reach onReceive. A null context throws IllegalArgumentException instead of
     * registering.
     */
    public void registerReceiver(Context context) {
        if (context != null) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            byte[] actionBytes = {};
            decode(actionBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String action = new String(actionBytes, charset).intern();
            // The filter matches exactly one action string, decoded from bytes. Intents with any
            // other action never reach onReceive.
            manager.registerReceiver(this, new IntentFilter(action));
        } else {
            byte[] messageBytes = {};
            decode(messageBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String message = new String(messageBytes, charset).intern();
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Removes this receiver from the local broadcast manager for the given context. A null context
     * is ignored silently rather than throwing.
     */
    public void unregisterReceiver(Context context) {
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    }

    // Decodes data in place with the given key; the control flow is flattened into a state machine.
    public static void decode(byte[] data, byte[] key) {
        // Works on data in place and reads key at the same indices as data, so key must be at
        // least as long as data. Otherwise an ArrayIndexOutOfBoundsException is thrown, and a null
        // data array fails as soon as its length is read.
        byte[] input = data;
        byte[] keyBytes = null;
        // The state value picks which step of the loop runs next. Each case writes the state for
        // the following pass, and the other locals carry the key, the buffer and the progress
        // counters between passes.
        int state = -1003175592;
        int tailLength = 0;
        int tailIndex = 0;
        int offset = 0;
        byte[] buffer = null;
        while (true) {
            // The switch selector is derived from the current state by fixed bit arithmetic on
            // every pass, so a step is chosen only by the state left by the previous step.
            int mixed = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int folded = ~((~shifted | 0xbeb383ec | mixed) - (shifted & 0xbeb383ec | mixed));
            int stepped = -1171264002 - (folded & 2 | -130029571 - folded);
            int nextState = -1216566512;
            // The state is reset before the switch. A case that neither assigns state nor breaks
            // therefore continues from this value, and the default case does exactly that.
            state = 935800592;
            switch (0xbdd888e4 ^ ~stepped + (stepped | 1) * 2) {
                case -1922532006:
                    {
                        int length = buffer.length;
                        int negatedTail = 0 - tailLength;
                        double probe = (byte) keyBytes[BitSelect.select(0,
                                length & 2 | MaskMixer.mix(negatedTail, -4, 1, length), negatedTail * 3, 1)];
                        if (((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) <= -1 ? 0 : 1) == 0) {
                            state = -1671996003;
                        }
                        // Copies the leftover count into the index that the tail step counts down
                        // from.
                        tailIndex = tailLength;
                        continue;
                    }
                case -1486048729:
                    {
                        // The expression in the next test equals length minus length % 4, the byte
                        // count covered by whole 4-byte blocks. For length 6 this is 4, so blocks
                        // exist; for length 3 it is 0, so the block step is skipped.
                        int length = data.length;
                        int remainder = 0 - (0 - data.length % 4);
                        int hasBlocks;
                        if ((length & ~remainder) - (~length & remainder) <= 0) {
                            hasBlocks = 0;
                        } else {
                            hasBlocks = 1;
                        }
                        // The block step is chosen only when at least one full block exists.
                        // Otherwise control goes straight to the state that handles leftover
                        // bytes.
                        state = hasBlocks != 0 ? -1515449616 : 935800592;
                        if (hasBlocks == 0) {
                            state = -10521562;
                        }
                        // Binds the key and the buffer and starts at offset 0. Every later step
                        // reads these locals, so this step must run before them.
                        keyBytes = key;
                        buffer = input;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        int length = buffer.length;
                        int negatedIndex = 0 - tailIndex;
                        // Both index expressions reduce to buffer.length - tailIndex, so the key
                        // byte at that position is rewritten from its own value.
                        int target = (length | negatedIndex) * 2 - (length ^ negatedIndex);
                        byte current = keyBytes[target];
                        int otherLength = buffer.length;
                        byte other = keyBytes[(negatedIndex | otherLength) - (~negatedIndex & 0x45569591 & otherLength)
                                + ((0x45569591 | negatedIndex) & otherLength)];
                        keyBytes[target] = (byte) ((byte) ((byte) (other ^ ~current)
                                + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                        continue;
                    }
                case 256719606:
                    {
                        // For an offset that is a multiple of 4, these three expressions reduce to
                        // offset + 3, offset + 2 and offset + 1. For offset 4 they give 7, 6 and
                        // 5.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[index3];
                        // The four key bytes are combined into one 32-bit little-endian word, with
                        // the byte at offset as the lowest byte. The four data bytes are combined
                        // the same way just below.
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000)
                                + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int offsetPlusTwo = offset + 2;
                        int index2 = offsetPlusTwo - (offset & 2);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = BitMath.merge(keyMid, keyHigh, 1, -1 - keyMid | -1 - keyHigh);
                        int index1 = offsetPlusTwo + (-1 - offset | 0xfffffffe);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyLow = keyByte1 * (~keyByte1 & 0x100);
                        int keyUpperWithLow = keyLow - 1 - (~keyUpper | keyLow);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = ~((keyByte0 | (~keyUpperWithLow | 0xd2faa664))
                                - (keyUpperWithLow & 0xd2faa664 | keyByte0));
                        byte dataByte3 = (byte) buffer[index3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000)
                                + (0xfeffffff & dataByte3) * (~dataByte3 & 0x1000000);
                        int dataByte2 = buffer[index2] & 0xff;
                        int dataByte1 = buffer[index1] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = buffer[offset] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        double keyValue = keyWord;
                        // Comparing any double with NaN is false for both < and ==, so the
                        // comparison yields 1, and 1 >>> 31 is 0. The key word is therefore
                        // shifted by zero.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int step1 = -659933419 - (dataHigh & 2 | 1983400305 - dataHigh);
                        int step2 = (step1 ^ ~dataMid) + (step1 | dataMid) * 2 + 1;
                        int step3 = (step2 ^ dataByte0) + (step2 & dataByte0) * 2;
                        int dataWord = (step3 | dataLow) - (0x8249843b & ~dataLow & step3)
                                + ((dataLow | 0x8249843b) & step3);
                        // The new word depends on both the key word and the data word through
                        // AdditiveMixer.combine.
                        int result = AdditiveMixer.combine(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                        // The result is written back little-endian over the same four positions it
                        // was read from. Only this block changes; no other data bytes are touched.
                        buffer[offset] = (byte) result;
                        buffer[index1] = (byte) (result >>> 8);
                        buffer[index2] = (byte) (result >>> 16);
                        buffer[index3] = (byte) (result >>> 24);
                        // The expression (offset ^ 4) + (offset & 4) * 2 equals offset + 4, so the
                        // step always moves to the next block.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int negatedRemainder = 0 - buffer.length % 4;
                        long position = offset;
                        // This reduces to length - length % 4, the end of the last full block. For
                        // length 10 it is 8, so blocks start at 0 and 4, and bytes 8 and 9 are
                        // left for the tail steps.
                        long blockEnd = (length | negatedRemainder) * 2 - (length ^ negatedRemainder);
                        int moreBlocks = (position < blockEnd ? -1 : position == blockEnd ? 0 : 1) >>> 31 & 1;
                        if (moreBlocks != 0) {
                            state = -1515449616;
                        } else {
                            state = 935800592;
                        }
                        if (moreBlocks != 0) {
                            continue;
                        }
                        state = -10521562;
                        continue;
                    }
                case 1429728656:
                    {
                        // Counts the bytes after the last full block, from 0 to 3. For length 10
                        // the count is 2.
                        tailLength = buffer.length % 4;
                        long tail = tailLength;
                        long one = 1;
                        // The comparison against 1 is true only when no leftover bytes remain,
                        // because the count is never negative. In that case the stored next state
                        // is taken instead of breaking into the tail path.
                        int noTail = (tail < one ? -1 : tail == one ? 0 : 1) >>> 31 & 1;
                        if (noTail == 0) {
                            nextState = 935800592;
                        }
                        if (noTail != 0) {
                            state = nextState;
                            continue;
                        }
                        break;
                    }
                case 1870596681:
                    // The only exit from the loop; the buffer already holds the transformed bytes.
                    return;
                case 1879000533:
                    {
                        int length = buffer.length;
                        int negatedIndex = 0 - tailIndex;
                        int index = 0 - negatedIndex;
                        int combined = index | length;
                        int dataLength = buffer.length;
                        // The data index, the key index and the write index all reduce to
                        // buffer.length - tailIndex. With length 10, tailIndex 2 addresses byte 8
                        // and tailIndex 1 addresses byte 9.
                        byte dataByte = buffer[(index ^ dataLength) - (~dataLength & index) * 2];
                        int keyLength = buffer.length;
                        byte keyByte = keyBytes[(negatedIndex | keyLength) * 2 - (keyLength ^ negatedIndex)];
                        // The expression (~k + 2 * (k | 1)) equals k ^ 1 for every byte k, so the
                        // trailing ^ 1 cancels it. The stored value is simply the data byte XOR
                        // the key byte at the same position.
                        buffer[combined - index * 2 + (length ^ index ^ combined)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ dataByte ^ 1);
                        // The expression ~tailIndex + tailIndex * 2 equals tailIndex - 1, so the
                        // remaining tail count drops by one after each byte.
                        tailLength = ~tailIndex + tailIndex * 2;
                        long position = tailIndex;
                        long two = 2;
                        // Compares the index just processed with 2 to decide whether to take the
                        // stored next state or break out to the shared state below the switch.
                        int moreTail = (position < two ? -1 : position == two ? 0 : 1) >>> 31 & 1;
                        if (moreTail == 0) {
                            nextState = 935800592;
                        }
                        if (moreTail != 0) {
                            state = nextState;
                            continue;
                        }
                        break;
                    }
                default:
                    continue;
            }
            // Every case that breaks instead of continuing ends up here, with this fixed state for
            // the next pass.
            state = -1058029970;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored without error.
        if (intent == null) {
            return;
        }
        byte[] nameBytes = {};
        decode(nameBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // Intents that lack the event-name extra are ignored, so unrelated broadcasts on the same
        // action cause no callback.
        if (intent.hasExtra(new String(nameBytes, charset).intern())) {
            byte[] valueKeyBytes = {};
            decode(valueKeyBytes, new byte[]{});
            String event = intent.getStringExtra(new String(valueKeyBytes, charset).intern());
            // With a null context nothing is dispatched, even though the event name has already
            // been read.
            if (context != null) {
                int eventIndex = -1;
                // The hash only narrows the choice; each case then confirms the name with equals.
                // An unknown name, or a different name with the same hash, leaves eventIndex at -1
                // and hits the default branch below.
                switch (event.hashCode()) {
                    case -2000714514:
                        {
                            byte[] expected = {};
                            decode(expected, new byte[]{});
                            if (event.equals(new String(expected, charset).intern())) {
                                eventIndex = 16;
                            }
                            break;
                        }
                    case -1367123171:
                        {
                            byte[] expected = {};
                            decode(expected, new byte[]{});
                            if (event.equals(new String(expected, charset).intern())) {
                                eventIndex = 7;
                            }
                            break;
                        }
                    case -1226736817:
                        {
                            byte[] expected = {};
                            decode(expected, new byte[]{});
                            if (event.equals(new String(expected, charset).intern())) {
                                eventIndex = 6;
                            }
                            break;
                        }
                    case -881046147:
                        {
                            byte[] expected = {};
                            decode(expected, new byte[]{});
                            if (event.equals(new String(expected, charset).intern())) {
                                eventIndex = 3;
                            }
                            break;
                        }
                    case -416447130:
                        {
                            byte[] expected = {};
                            decode(expected, new byte[]{});
                            if (event.equals(new String(expected, charset).intern())) {
                                eventIndex = 14;
                            }
                            break;
                        }
                    case -328950239:
                        {
                            byte[] expected = {};
                            decode(expected, new byte[]{});
                            if (event.equals(new String(expected, charset).intern())) {
                                eventIndex = 8;
                            }
                            break;
                        }
                    case 3506402:
                        {
                            byte[] expected = {};
                            decode(expected, new byte[]{});
                            if (event.equals(new String(expected, charset).intern())) {
                                eventIndex = 0;
                            }
                            break;
                        }
                    case 95458899:
                        {
                            byte[] expected = {};
                            decode(expected, new byte[]{});
                            if (event.equals(new String(expected, charset).intern())) {
                                eventIndex = 1;
                            }
                            break;
                        }
                    case 99463088:
                        {
                            byte[] expected = {};
                            decode(expected, new byte[]{});
                            if (event.equals(new String(expected, charset).intern())) {
                                eventIndex = 5;
                            }
                            break;
                        }
                    case 639597323:
                        {
                            byte[] expected = {};
                            decode(expected, new byte[]{});
                            if (event.equals(new String(expected, charset).intern())) {
                                eventIndex = 9;
                            }
                            break;
                        }
                    case 834063317:
                        {
                            byte[] expected = {};
                            decode(expected, new byte[]{});
                            if (event.equals(new String(expected, charset).intern())) {
                                eventIndex = 13;
                            }
                            break;
                        }
                    case 1107986850:
                        {
                            byte[] expected = {};
                            decode(expected, new byte[]{});
                            if (event.equals(new String(expected, charset).intern())) {
                                eventIndex = 11;
                            }
                            break;
                        }
                    case 1129117765:
                        {
                            byte[] expected = {};
                            decode(expected, new byte[]{});
                            if (event.equals(new String(expected, charset).intern())) {
                                eventIndex = 12;
                            }
                            break;
                        }
                    case 1336193813:
                        {
                            byte[] expected = {};
                            decode(expected, new byte[]{});
                            if (event.equals(new String(expected, charset).intern())) {
                                eventIndex = 2;
                            }
                            break;
                        }
                    case 1556684755:
                        {
                            byte[] expected = {};
                            decode(expected, new byte[]{});
                            if (event.equals(new String(expected, charset).intern())) {
                                eventIndex = 4;
                            }
                            break;
                        }
                    case 1558978392:
                        {
                            byte[] expected = {};
                            decode(expected, new byte[]{});
                            if (event.equals(new String(expected, charset).intern())) {
                                eventIndex = 10;
                            }
                            break;
                        }
                    case 1580766949:
                        {
                            byte[] expected = {};
                            decode(expected, new byte[]{});
                            if (event.equals(new String(expected, charset).intern())) {
                                eventIndex = 15;
                            }
                            break;
                        }
                    default:
                        break;
                }

                // Indices 0 to 7 and 14 to 16 go to the threat listener, 8 to 12 go to the
                // optional status callback, and 13 delivers a list of items. Every branch returns,
                // so at most one callback runs per broadcast.
                switch (eventIndex) {
                    case 0:
                        this.listener.onFirstThreat();
                        return;
                    case 1:
                        this.listener.onSecondThreat();
                        return;
                    case 2:
                        this.listener.onThirdThreat();
                        return;
                    case 3:
                        this.listener.onFourthThreat();
                        return;
                    case 4:
                        this.listener.onFifthThreat();
                        return;
                    case 5:
                        this.listener.onSixthThreat();
                        return;
                    case 6:
                        this.listener.onSeventhThreat();
                        return;
                    case 7:
                        this.listener.onEighthThreat();
                        return;
                    case 8:
                        // Status events are dropped silently when no status callback was supplied.
                        if (this.callback != null) {
                            this.callback.onFirstStatus();
                        }

                        return;
                    case 9:
                        if (this.callback != null) {
                            this.callback.onSecondStatus();
                        }

                        return;
                    case 10:
                        if (this.callback != null) {
                            this.callback.onThirdStatus();
                        }

                        return;
                    case 11:
                        if (this.callback != null) {
                            this.callback.onFourthStatus();
                        }

                        return;
                    case 12:
                        if (this.callback != null) {
                            this.callback.onFifthStatus();
                        }

                        return;
                    case 13:
                        // The item list is read from a separate extra, whose key is decoded here.
                        byte[] listKeyBytes = {};
                        decode(listKeyBytes, new byte[]{});
                        List<DetectedApp> items = intent.getParcelableArrayListExtra(new String(listKeyBytes, charset).intern());
                        // A missing or empty list produces no callback, so onThreatItems is only
                        // ever called with at least one item.
                        if (items != null && !items.isEmpty()) {
                            this.listener.onThreatItems(items);
                        }

                        return;
                    case 14:
                        this.listener.onNinthThreat();
                        return;
                    case 15:
                        this.listener.onTenthThreat();
                        return;
                    case 16:
                        this.listener.onEleventhThreat();
                        return;
                    // Covers the -1 index left by unknown or mismatched names; the broadcast is
                    // consumed with no effect.
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Receives the five events mapped to indices 8 to 12. The order of the methods here does not
     * follow the dispatch order in onReceive.
     */
    public interface StatusListener {
        void onSecondStatus();

        void onFirstStatus();

        void onFourthStatus();

        void onThirdStatus();

        void onFifthStatus();
    }

    /**
     * Receives eleven single-event callbacks plus the item list for index 13. Each callback is
     * made on whatever thread delivers the local broadcast to onReceive.
     */
    public interface ThreatListener {
        void onSecondThreat();

        void onFifthThreat();

        void onTenthThreat();

        void onFourthThreat();

        void onEighthThreat();

        void onNinthThreat();

        void onFirstThreat();

        void onThirdThreat();

        void onSeventhThreat();

        void onSixthThreat();

        void onThreatItems(List items);

        void onEleventhThreat();
    }
}
