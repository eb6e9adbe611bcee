/*
 * Holds one protocol frame as a header byte array and a body byte array. The length getters return
 * 0 for a null array, and the encoder relies on this when it sizes its buffer.
 */
package net.calrizo.randomchat.android.tcp;

public class Packet {

    private byte[] head;
    private byte[] body;

    public Packet(byte[] head, byte[] body) {
        this.head = head;
        this.body = body;
    }

    public int getHeadLength() {
        return head == null ? 0 : head.length;
    }

    public int getBodyLength() {
        return body == null ? 0 : body.length;
    }

    public byte[] getHead() {
        return this.head;
    }

    public byte[] getBody() {
        return this.body;
    }
}
