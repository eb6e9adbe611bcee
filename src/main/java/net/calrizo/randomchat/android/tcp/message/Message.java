/*
 * Base of every chat protocol message. Outgoing messages set their header fields through the
 * constructors, encrypt a body's JSON into data with setDataFromJson, and become a Packet through
 * toTCPPacket. Incoming messages first exist as a plain Message; a subclass copy-constructs from
 * it and calls getJsonFromData with the same key to parse its body. Both directions must use the
 * same key and string encoding.
 */
package net.calrizo.randomchat.android.tcp.message;

import android.content.Context;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.calrizo.randomchat.android.tcp.Packet;
import net.calrizo.randomchat.android.util.AesCrypto;
import net.calrizo.randomchat.android.util.AppPrefs;

/**
 * Only pf, uid, type and ts form the header JSON. The transient data carries the payload
 * separately in Packet.
 */
public class Message {
    private int pf;
    private String uid;
    private String type;
    private transient byte[] data;
    /**
     * Epoch milliseconds, boxed; getFormatedTs unboxes it, so a null ts throws there.
     */
    private Long ts;

    public static final int PLATFORM_UNKNOWN = 0;
    public static final int PLATFORM_ANDROID = 1;

    public static final String CONNECT = "connect";
    public static final String CONNECTED = "connected";
    public static final String MESSAGE = "message";
    public static final String TEXT = "text";    
    public static final String STATUS = "status";    
    public static final String WAIT = "wait";
    public static final String WAIT_FIRST ="wait_first";
    public static final String DISCONNECTED = "disconnected";
    public static final String IMAGE = "image";
    public static final String USERINFO = "userinfo";
    public static final String PRINT = "print";
    public static final String SAFENUMBER = "safenumber";
    
    /**
     * Transient and set to true by default; not part of the JSON.
     */
    private transient boolean hasProtocol = true;
    /**
     * Created lazily and cached, so the language read on the first getFormatedTs call sets the
     * locale for this instance.
     */
    private transient SimpleDateFormat format;

    /**
     * Defaults to an empty uid and the Android platform, with ts set to the current time.
     */
    public Message(String type) {
        this(type, "");
    }

    public Message(String type, String uid) {
        this(type, uid, PLATFORM_ANDROID);
    }

    public Message(String type, String uid, int pf) {
        this(type, uid, pf, System.currentTimeMillis());
    }

    public Message(String type, String uid, int pf, Long ts) {
        this.type = type;
        this.uid = uid;
        this.pf = pf;
        this.ts = ts;
    }

    /**
     * Shares the data array reference, and leaves hasProtocol and format at their defaults.
     */
    public Message(Message from) {
        this.type = from.type;
        this.uid = from.uid;
        this.pf = from.pf;
        this.ts = from.ts;
        this.data = from.data;
    }

    public byte[] getData() {
        return data;
    }

    public String getFormatedTs(Context ctx) {
        if (format == null) {
            // Pattern "a h:mm" shows the AM/PM marker first; 15:05 gives "PM 3:05" in an English
            // locale.
            format = new SimpleDateFormat("a h:mm",
                    new Locale(AppPrefs.getLanguage(ctx)));
        }
        return format.format(new Date(ts.longValue()));
    }

    protected String getJsonFromData(String keyString) {
        // Null or empty data returns null before any decryption is tried.
        if (data == null) {
            return null;
        }

        if (data.length == 0) {
            return null;
        }

        // AesCrypto may return null, which also yields null here.
        byte[] decrypted = AesCrypto.decrypt(data, keyString);

        if (decrypted != null) {
            // Uses the platform default charset, matching json.getBytes() in setDataFromJson.
            return new String(decrypted);
        }
        return null;
    }

    public int getPf() {
        return pf;
    }

    public Long getTs() {
        return ts;
    }

    public String getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    public boolean isHasProtocol() {
        return hasProtocol;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    protected void setDataFromJson(String json, String keyString) {
        data = AesCrypto.encrypt(json.getBytes(), keyString);
    }

    public void setHasProtocol(boolean hasProtocol) {
        this.hasProtocol = hasProtocol;
    }

    public String toJson() {
        Gson gson = new Gson();
        // Serializes every non-transient field of the runtime class, so subclass fields such as
        // Image's path go into the header too.
        return gson.toJson(this);
    }

    public Packet toTCPPacket() {
        // The header JSON bytes and the data payload travel as the two parts of the Packet.
        return new Packet(toJson().getBytes(), data);
    }
}
