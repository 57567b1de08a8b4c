/*
 * Accepts TCP connections on SERVER_PORT at the address WifiHelper reports and passes each
 * accepted socket to a WifiServerListener from a background thread. stop() sets the finished flag
 * and closes the server socket, so the blocked accept() throws and the loop then exits.
 */
package com.valnonia.aide.services.wifi;

import com.valnonia.aide.Config;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class WifiServer {

	private ServerSocket serverSocket;
	private final WifiServerListener listener;
	
	private boolean finished;
	
	public static interface WifiServerListener {
		
		void openedConnection(Socket socket);
		
	}

	
	public WifiServer(WifiServerListener listener) {
		super();
		this.listener = listener;
	}

	public void start() throws IOException {
		serverSocket = new ServerSocket(Config.SERVER_PORT, 50, WifiHelper.getLocalAddress());
		finished = false;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				while (!isFinished()) {
					try {
						Socket socket = serverSocket.accept();
						// The server keeps no reference to the socket, so closing it is up to the
						// listener.
						listener.openedConnection(socket);
					} catch (IOException e) {
					}
				}
			}
		}, "WifiServerThread").start();
	}
	
	public void stop() {
		setFinished(true);
		try {
			this.serverSocket.close();
		} catch (Exception e) {
		}
	}
	
	private synchronized boolean isFinished() {
		return this.finished;
	}
	
	public synchronized void setFinished(boolean finished) {
			this.finished = finished;
	}
	
}
