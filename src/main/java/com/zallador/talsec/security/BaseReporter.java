/*
 * Every check extends this class. runGuarded clears the shared details array, runs a check body,
 * and turns a thrown exception into an all-false CheckResult. put records a result and hands a
 * reportable one to IncidentReport.log. The add and report methods append [key, value] pairs to
 * details under its lock, which IncidentReport also takes while copying. The static frame and
 * unframe pair masks the bytes and adds an XOR check byte for encodeForNative and
 * decodeFromNative. decodeNative and its typed variants unwrap native answers, log malformed or
 * special ones into details, and return null for them.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.pm.Signature;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;

/**
 * Base of every check: the guarded run of a check body, the details it records, the hand-on of its
 * result to the incident report, and the answer protocol of the native checks.
 */
public abstract class BaseReporter {

    /** Special answers of the native side. */
    public static final byte[] failureResponse = {-1, 0, 1};
    /**
     * Like failureResponse, this three-byte payload is compared by content in decodeNative, and it
     * is logged as a failure.
     */
    public static final byte[] unavailableResponse = {-1, 0, 2};
    /**
     * A payload equal to this makes decodeNative return null without logging an error, unlike the
     * other two.
     */
    public static final byte[] emptyResponse = {-1, 0, 3};

    /**
     * Shared settings of the run; IncidentReport.log reads their context, threat and session.
     */
    public final DetectorSettings settings;

    /** What the last run of this check recorded: one [key, value] array an entry. */
    public final JSONArray details = new JSONArray();

    public BaseReporter(DetectorSettings settings) {
        this.settings = settings;
    }

    /** Whether this check's reports are marked enabled. */
    public boolean isEnabled() {
        // This always returns true here, and IncidentReport.log passes it into the report. A
        // subclass that overrides it changes only that flag.
        return true;
    }

    /** Entry of the checks that run from {@code performCheck}. */
    public void performCheck(Context context) {
    }

    /** Entry of the checks that run from {@code initialize}. */
    public void initialize(Context context) {
    }

    /** Entry of the checks that run from {@code init}. */
    public void init(Context context) {
    }

    /**
     * Runs a check body; a throw in it becomes the check's result, in which no group can vouch for the
     * device, never a crash of the run.
     */
    public final CheckResult runGuarded(Callable<CheckResult> body) {
        // Details are cleared before each run so that a report carries only this run's entries.
        // The lock is the same one IncidentReport.log takes while copying them.
        synchronized (details) {
            while (details.length() > 0) {
                details.remove(0);
            }
        }
        try {
            return body.call();
        } catch (Exception | LinkageError e) {
            // Only Exception and LinkageError are caught; other Errors still propagate. The
            // exception's class name becomes the key, and its message, possibly null, becomes the
            // value.
            reportError(e.getClass().getName(), e.getMessage());
            // All three groups false makes the result reportable, but runGuarded does not report
            // it; the caller passes it to put.
            return new CheckResult(false, false, false);
        }
    }

    /** Records the result of a run; a result that reports a threat makes an incident report. */
    public void put(String key, CheckResult result) {
        // The result is added before logging, so the details copied into the incident report
        // already include it.
        addEntry(key, result.toJson());
        if (result.isReportable()) {
            IncidentReport.log(this, result);
        }
    }

    public void putFlag(String key, Integer value) {
        addEntry(key, value);
    }

    public void addEntry(String key, Object value) {
        synchronized (details) {
            // Each entry is a two-element array [key, value], appended in call order under the
            // details lock.
            details.put(new JSONArray().put(key).put(value));
        }
    }

    public void reportError(String key, String message) {
        addEntry(key, message);
    }

    public void report(String key, String value) {
        addEntry(key, value);
    }

    public void reportLogs(Collection<ReportLogger> logs) {
        for (ReportLogger log : logs) {
            // Each logger's entries become one array entry with a null key; an empty collection
            // adds nothing.
            addEntry(null, new JSONArray(log.entries));
        }
    }

    // -- The native answer protocol -------------------------------------------------------------
    // An answer is a check byte and a payload, every byte XOR mask2; the check byte is mask1 XOR
    // every payload byte.

    public static byte[] frame(byte[] payload, byte mask1, byte mask2) {
        // The answer is one byte longer than the payload, with the check byte first. Example:
        // payload {0x01, 0x02} with mask1 0x10 and mask2 0x20 gives check 0x13 and answer {0x33,
        // 0x21, 0x22}.
        byte[] answer = new byte[payload.length + 1];
        byte check = mask1;
        for (int i = 0; i < payload.length; i++) {
            check ^= payload[i];
            answer[i + 1] = (byte) (payload[i] ^ mask2);
        }
        // The check byte is masked last, after every payload byte has been folded in; an empty
        // payload gives mask1 XOR mask2 alone.
        answer[0] = (byte) (check ^ mask2);
        return answer;
    }

    /** Frames the values, each ended by a zero byte, for a call of the native side. */
    public static byte[] encodeForNative(String[] values, byte mask1, byte mask2) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String value : values) {
            // Zero is the terminator, so a value holding a zero char would split into two values
            // on decoding.
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            out.write(bytes, 0, bytes.length);
            out.write(0);
        }
        return frame(out.toByteArray(), mask1, mask2);
    }

    /** The payload of a framed message, or null where its check byte does not match. */
    public static byte[] unframe(byte[] framed, byte mask1, byte mask2) {
        // The framed array must hold at least the check byte. An empty one makes this size
        // negative and throws, which is why decodeNative rejects empty answers first.
        byte[] payload = new byte[framed.length - 1];
        byte check = mask1;
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (framed[i + 1] ^ mask2);
            check ^= payload[i];
        }
        // Unmasks the stored check byte and compares it with the recomputed one; {0x33, 0x21,
        // 0x22} from the frame example unframes back to {0x01, 0x02}.
        return (byte) (framed[0] ^ mask2) == check ? payload : null;
    }

    /** The values of a call that {@link #encodeForNative} framed, or null where it does not check. */
    public static String[] decodeFromNative(byte[] request, byte mask1, byte mask2) {
        byte[] payload = unframe(request, mask1, mask2);
        if (payload == null) {
            return null;
        }
        List<String> values = new ArrayList<>();
        // Bytes after the last zero are dropped, so a payload that does not end in zero loses its
        // tail; two zeros in a row yield an empty string.
        for (int start = 0, end = 0; end < payload.length; end++) {
            if (payload[end] == 0) {
                values.add(new String(payload, start, end - start, StandardCharsets.UTF_8));
                start = end + 1;
            }
        }
        return values.toArray(new String[0]);
    }

    /** The payload of an answer, or null where it is empty, special or does not check. */
    public final byte[] decodeNative(byte[] answer, byte mask1, byte mask2, String tag) {
        // A missing or empty answer is logged with a null message and yields null.
        if (answer == null || answer.length == 0) {
            reportError(tag, null);
            return null;
        }
        byte[] payload = unframe(answer, mask1, mask2);
        // A failed check byte, or the failure or unavailable marker, is logged with the whole raw
        // answer.
        if (payload == null || Arrays.equals(payload, failureResponse)
                || Arrays.equals(payload, unavailableResponse)) {
            reportError(tag, Arrays.toString(answer));
            return null;
        }
        // The empty marker is a valid answer meaning no data, so it returns null without an error.
        return Arrays.equals(payload, emptyResponse) ? null : payload;
    }

    public final Boolean decodeBoolean(byte[] answer, byte mask1, byte mask2, String tag) {
        byte[] payload = decodeNative(answer, mask1, mask2, tag);
        // Null means no answer, and callers must treat it apart from false.
        if (payload == null || payload.length == 0) {
            return null;
        }
        // An unexpected length or value is logged but still decoded from the first byte, so any
        // byte other than 1 reads as false.
        if (payload.length != 1 || (payload[0] != 0 && payload[0] != 1)) {
            reportError(tag, Arrays.toString(payload));
        }
        return payload[0] == 1;
    }

    public final int[] decodeIntArray(byte[] answer, byte mask1, byte mask2, String tag) {
        byte[] payload = decodeNative(answer, mask1, mask2, tag);
        if (payload == null) {
            return null;
        }
        // Only whole four-byte groups are accepted; a six-byte payload is logged and yields null.
        if (payload.length % 4 != 0) {
            reportError(tag, Arrays.toString(payload));
            return null;
        }
        int[] values = new int[payload.length / 4];
        // ByteBuffer reads big-endian by default, so the bytes {0, 0, 1, 2} give 258.
        ByteBuffer.wrap(payload).asIntBuffer().get(values);
        return values;
    }

    public final String decodeNativeString(byte[] answer, byte mask1, byte mask2, String tag) {
        byte[] payload = decodeNative(answer, mask1, mask2, tag);
        return payload == null ? null : new String(payload, StandardCharsets.UTF_8);
    }

    /** A hash and a certificate, split by the first zero byte; either may be absent. */
    public final kotlin.Pair<String, X509Certificate> decodeCertificatePair(byte[] answer, byte mask1, byte mask2, String tag) {
        byte[] payload = decodeNative(answer, mask1, mask2, tag);
        if (payload == null) {
            return null;
        }
        int split = 0;
        // Finds the first zero byte; where there is none, split equals the length and no
        // certificate follows.
        while (split < payload.length && payload[split] != 0) {
            split++;
        }
        // A payload that starts with zero gives a null hash.
        String hash = split == 0 ? null : new String(payload, 0, split, StandardCharsets.UTF_8);
        X509Certificate certificate = null;
        // A certificate is parsed only where at least one byte follows the separator.
        if (split + 1 < payload.length) {
            try {
                // A parse failure is logged and leaves the certificate null, while the hash is
                // still returned.
                certificate = SignatureVerifier.toCertificate(new Signature(Arrays.copyOfRange(payload, split + 1, payload.length)));
            } catch (CertificateException e) {
                reportError(tag, e.getMessage());
            }
        }
        return new kotlin.Pair<>(hash, certificate);
    }
}
