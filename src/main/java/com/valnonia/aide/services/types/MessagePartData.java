/*
 * Holds an id, size, nr and byte payload, all set once in the constructor.
 */
package com.valnonia.aide.services.types;

public class MessagePartData {
    private final int id;
    private final int size;
    private final int nr;
    private final byte[] data;

    public MessagePartData(int id, int size, int nr, byte[] data) {
        this.id = id;
        this.size = size;
        this.nr = nr;
        // The array is kept by reference, not copied, so later writes by the caller show through
        // getData.
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public int getSize() {
        return size;
    }

    public int getNr() {
        return nr;
    }

    public byte[] getData() {
        return data;
    }
}
