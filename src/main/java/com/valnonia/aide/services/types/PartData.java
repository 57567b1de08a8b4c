/*
 * Has the same fields as MessagePartData but holds the payload as a String instead of bytes; every
 * value is set once in the constructor and only read afterwards.
 */
package com.valnonia.aide.services.types;

public class PartData {
    private final int id;
    private final int size;
    private final int nr;
    private final String data;

    public PartData(int id, int size, int nr, String data) {
        this.id = id;
        this.size = size;
        this.nr = nr;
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

    public String getData() {
        return data;
    }
}
