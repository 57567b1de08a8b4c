/*
 * Collects the fragments of one multi-packet message by index and joins them in index order. The
 * TreeMap keeps keys sorted, so fragments are concatenated from 0 up whatever their arrival order.
 * Example: with count 3, fragments 2 and 0 give size 2, not complete; fragment 1 completes it and
 * the bytes join as 0,1,2.
 */
package com.valnonia.aide.services.wifi.types;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.TreeMap;

public class PacketsData {

	private final int packetCount;
	private final TreeMap<Integer, byte[]> data;
	
	public PacketsData(int packetCount) {
		this.packetCount = packetCount;
		this.data = new TreeMap<Integer, byte[]>();
	}
	
	public void addPacket(int packetId, byte[] content) {
		// Out-of-range indexes are dropped, so the size can equal packetCount only when every
		// index from 0 to packetCount minus 1 is present.
		if (packetId < 0 || packetId >= this.packetCount) {
			return;
		}
		this.data.put(packetId, content);
	}
	
	public boolean isComplete() {
		if (data.size() != packetCount) {
			return false;
		}
		for (byte[] innerData : data.values()) {
			if (innerData == null) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Result is complete only when isComplete method returns true; missing packets are skipped.
	 */
	public byte[] toByteArray() {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		for (byte[] innerData : data.values()) {
			if (innerData != null) {
				try {
					byteOut.write(innerData);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return byteOut.toByteArray();
	}
}
