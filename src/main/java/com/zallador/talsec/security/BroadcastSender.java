/*
 * Sends in-process broadcasts for the ReportContext callbacks. putEntry and addEntries pass a
 * message to sendBroadcast or sendBroadcastWithList. Those methods build an Intent whose action
 * and extra keys are strings produced by decode at call time, then post it on the
 * LocalBroadcastManager obtained in the constructor. decode is a static in-place byte transform
 * driven by a switch over a state number, and it keeps nothing between calls. The session callback
 * given to the constructor is kept and returned by getSession.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class BroadcastSender implements ReportContext {
    public static final String broadcastAction;
    public static final String extraKey;
    public final LocalBroadcastManager broadcastManager;
    public final ConfigHolder.Callback session;

    static {
        // Each constant is decoded from a byte array into UTF-8 text and interned, so equal
        // strings share one instance.
        byte[] actionBytes = {};
        decode(actionBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        broadcastAction = new String(actionBytes, charset).intern();
        byte[] extraBytes = {};
        decode(extraBytes, new byte[]{});
        extraKey = new String(extraBytes, charset).intern();
    }

    /**
     * The listener handle argument is not stored, and getSettings returns null whatever is passed
     * here.
     */
    public BroadcastSender(Context context, ConfigHolder.Callback session, ProviderHolder.ListenerHandle listenerHandle) {
        // Intents sent through this manager reach only receivers registered with it inside this
        // app's process.
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
        this.session = session;
    }

    @Override
    public ProviderHolder.ListenerHandle getSettings() {
        return null;
    }

    @Override
    public ConfigHolder.Callback getSession() {
        return this.session;
    }

    @Override
    public void putEntry(Integer alarmCode, String message) {
        // A null code is handled like code 1, and code 0 sends nothing; for example,
        // putEntry(null, m) and putEntry(1, m) both broadcast m.
        if (alarmCode == null) {
            sendBroadcast(message);
            return;
        }
        // Unboxing happens only after the null check, so this line cannot throw
        // NullPointerException.
        int code = alarmCode;
        if (code != 0) {
            if (code == 1) {
                sendBroadcast(message);
                return;
            }
            // Other codes only decode two strings; the results are not used.
            byte[] firstBytes = {};
            decode(firstBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            new String(firstBytes, charset).intern();
            byte[] secondBytes = {};
            decode(secondBytes, new byte[]{});
            new String(secondBytes, charset).intern();
        }
    }

    @Override
    public void addEntries(String message, ArrayList entries) {
        // The message and the list travel together on one intent.
        sendBroadcastWithList(message, entries);
    }

    /**
     * The action and the extra key are decoded again on each call, the message is put as a String
     * extra, and the manager delivers the intent to local receivers asynchronously.
     */
    public final void sendBroadcast(String message) {
        byte[] actionBytes = {};
        decode(actionBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String action = new String(actionBytes, charset).intern();
        Intent intent = new Intent(action);
        byte[] extraBytes = {};
        decode(extraBytes, new byte[]{});
        intent.putExtra(new String(extraBytes, charset).intern(), message);
        this.broadcastManager.sendBroadcast(intent);
    }

    public final void sendBroadcastWithList(String message, ArrayList detections) {
        byte[] actionBytes = {};
        decode(actionBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String action = new String(actionBytes, charset).intern();
        Intent intent = new Intent(action);
        byte[] extraBytes = {};
        decode(extraBytes, new byte[]{});
        intent.putExtra(new String(extraBytes, charset).intern(), message);
        byte[] listKeyBytes = {};
        decode(listKeyBytes, new byte[]{});
        // The list's elements must be Parcelable for the intent extra to hold them.
        intent.putParcelableArrayListExtra(new String(listKeyBytes, charset).intern(), detections);
        this.broadcastManager.sendBroadcast(intent);
    }

    // Decodes payload in place using table; table is modified as well.
    public static void decode(byte[] payload, byte[] table) {
        byte[] source = payload;
        byte[] keyBuffer = null;
        int tail = 0;
        int offset = 0;
        int remainder = 0;
        // Starting state: each loop pass turns the state into a case label, and each case sets the
        // state that picks the next case.
        int state = 1516727821;
        byte[] dataBuffer = null;
        while (true) {
            // This equals state << 24 whatever bit 24 holds: with the bit set, the first product
            // is state * 0x1000000 and the second is 0; with it clear, the first is 0 and the
            // second is state * 0x1000000.
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShifted = state >>> 8;
            int mixed = StateArithmetic.compute(0x26cc2060 & ~stateHigh & stateShifted, stateShifted, stateHigh, (stateHigh | 0x26cc2060) & stateShifted);
            int selector = (mixed ^ 0x264c5215) + (mixed & 0x264c5215) * 2;
            // This is the default next state, which stays if a case breaks out or hits the default
            // branch.
            state = -365117735;
            int flag = 1;
            switch (~selector + (selector | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        int length = dataBuffer.length;
                        int negTail = 0 - tail;
                        // (a ^ b) + 2 * (a & b) equals a + b, so pos is length - tail; for
                        // example, length 10 and tail 2 give 8.
                        int pos = (length ^ negTail) + (length & negTail) * 2;
                        byte current = keyBuffer[pos];
                        int sameLength = dataBuffer.length;
                        int tailCopy = 0 - negTail;
                        int orBits = tailCopy | sameLength;
                        byte other = keyBuffer[IndexArithmetic.compute(tailCopy, 2, orBits, sameLength ^ tailCopy ^ orBits)];
                        // 2 * (o | c) - (o ^ c) equals o + c, so the key byte becomes the 8-bit
                        // sum of the two reads.
                        keyBuffer[pos] = (byte) ((byte) ((byte) 2 * (byte) (other | current)) - (byte) (other ^ current));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        // This counts the bytes left over after full 4-byte words; a 10-byte
                        // payload leaves 2.
                        remainder = dataBuffer.length % 4;
                        long current = remainder;
                        long limit = 1;
                        // A remainder of 0, meaning the length is a multiple of 4, takes this
                        // branch.
                        if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        int idx3 = StateArithmetic.compute(0xb82b9fa4 & offset, offset, 3, 0xb82b9fa7 & offset);
                        byte keyTop = (byte) keyBuffer[idx3];
                        // As with the state, this is keyTop << 24, putting the signed byte in the
                        // top 8 bits.
                        int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int prev = offset - 1;
                        int idx2 = prev - (offset | 0xfffffffd);
                        int keyByte2 = keyBuffer[idx2] & 0xff;
                        // keyByte2 is at most 0xff, so bit 16 of ~keyByte2 is set and this is
                        // keyByte2 << 16; the << 8 step for keyByte1 works the same way.
                        int keyShifted2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyPartial = CombineArithmetic.compute(keyShifted2, keyHigh, 1, -1 - keyShifted2 | -1 - keyHigh);
                        int idx1 = prev - (offset | 0xfffffffe);
                        int keyByte1 = keyBuffer[idx1] & 0xff;
                        int keyShifted1 = keyByte1 * (~keyByte1 & 0x100);
                        // x - 1 - (~p | x) equals x | p, which ORs the next lower byte into the
                        // word.
                        int keyPartial2 = keyShifted1 - 1 - (~keyPartial | keyShifted1);
                        int keyByte0 = keyBuffer[offset] & 0xff;
                        int keyWord = CombineArithmetic.compute(keyPartial2, keyByte0, 1, -1 - keyPartial2 | -1 - keyByte0);
                        byte dataTop = (byte) dataBuffer[idx3];
                        int dataHigh = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                        int dataByte2 = dataBuffer[idx2] & 0xff;
                        // dataHigh is added only into bits the other term lacks, which is an OR;
                        // the data word is built little-endian like the key word, with the byte at
                        // offset lowest.
                        int dataPartial = (dataByte2 * (~dataByte2 & 0x10000) & ~dataHigh) + dataHigh;
                        int dataByte1 = dataBuffer[idx1] & 0xff;
                        int dataShifted1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataPartial2 = ~((~dataShifted1 | 0x3652d953 | dataPartial) - (0x3652d953 & dataShifted1 | dataPartial));
                        int dataByte0 = dataBuffer[offset] & 0xff;
                        int dataWord = ~((~dataPartial2 | 0x557285b4 | dataByte0) - (0x557285b4 & dataPartial2 | dataByte0));
                        double keyValue = keyWord;
                        // A comparison with NaN is always false, so the ternary yields 1, 1 >>> 31
                        // is 0, and keyShifted equals keyWord.
                        int keyShifted = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int keyMixed = -1254002618 - (keyShifted & 2 | -1672003491 - keyShifted);
                        // (a + b) - 2 * (a & b) equals a ^ b.
                        int word = keyMixed + dataWord - (keyMixed & dataWord) * 2;
                        // The result is written back little-endian into the same four positions
                        // that were read.
                        dataBuffer[offset] = (byte) word;
                        dataBuffer[idx1] = (byte) (word >>> 8);
                        dataBuffer[idx2] = (byte) (word >>> 16);
                        dataBuffer[idx3] = (byte) (word >>> 24);
                        // By the a + b identity, this equals offset + 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = dataBuffer.length;
                        int negRemainder = 0 - dataBuffer.length % 4;
                        long current = offset;
                        long limit = LimitArithmetic.compute(0, length & 2 | MaskArithmetic.compute(negRemainder, -4, 1, length), negRemainder * 3, 1);
                        int more = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        // While offset is below the limit, this state re-enters the word case for
                        // the next four bytes.
                        state = more != 0 ? -1605440657 : -365117735;
                        if (more != 0) {
                            continue;
                        }
                        state = -169475207;
                        continue;
                    }
                case -1135475043:
                    return;
                case 180635757:
                    {
                        int length = payload.length;
                        int negRemainder = 0 - payload.length % 4;
                        // a ^ ~b equals -(a ^ b) - 1, so the left side reduces to length +
                        // negRemainder, which is length - length % 4; payloads of 0 to 3 bytes
                        // therefore have no full word.
                        if ((length ^ ~negRemainder) + (length | negRemainder) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -1605440657;
                        }
                        if (flag == 0) {
                            state = -169475207;
                        }
                        // The working buffers are bound and offset is reset before any word or
                        // byte step reads them.
                        keyBuffer = table;
                        dataBuffer = source;
                        offset = 0;
                        continue;
                    }
                case 511524454:
                    {
                        int length = dataBuffer.length;
                        int negTail = 0 - tail;
                        int tailCopy = 0 - negTail;
                        int sameLength = dataBuffer.length;
                        // This index reduces to length - tail, the same position that is written
                        // below.
                        byte current = dataBuffer[(sameLength | negTail) * 2 - (sameLength ^ negTail)];
                        int thirdLength = dataBuffer.length;
                        byte other = keyBuffer[(negTail ^ thirdLength) + (thirdLength & negTail) * 2];
                        // (o - c) + 2 * (~o & c) equals o ^ c, so the data byte is XORed with the
                        // key byte; for example, 0x5A with key 0x0F gives 0x55.
                        dataBuffer[(length ^ tailCopy) - (~length & tailCopy) * 2] = (byte) ((byte) ((byte) other - (byte) current)
                                + (byte) ((byte) 2 * (byte) (~other & current)));
                        remainder = StepArithmetic.compute(tail, 3, ~tail * 2, 1);
                        long currentTail = tail;
                        long limit = 2;
                        if (((currentTail < limit ? -1 : currentTail == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        state = -365117735;
                        continue;
                    }
                case 961838909:
                    {
                        int length = dataBuffer.length;
                        int negRemainder = 0 - remainder;
                        // The index reduces to length - remainder, the first trailing byte.
                        double keyValue = (byte) keyBuffer[(length | negRemainder) - (0x9dab291 & ~negRemainder & length) + ((negRemainder | 0x9dab291) & length)];
                        // The NaN comparison yields 1, which is never <= -1, so flag stays 1 here.
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag == 0) {
                            state = 1093626513;
                        }
                        if (flag != 0) {
                            state = -746753280;
                        }
                        // tail counts the trailing bytes still to handle, and position length -
                        // tail is the next one.
                        tail = remainder;
                        continue;
                    }
                default:
                    break;
            }
            state = -365117735;
        }
    }
}
