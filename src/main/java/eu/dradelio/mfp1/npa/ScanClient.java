/*
 * Runs a network scan against a device's HTTP endpoint and receives the image data over a TCP
 * connection that the device opens back to this client. The constructor starts PortSearchThread,
 * which picks a free local port. start2 starts ReceiveThread, which waits for that port and
 * listens on it. startScan waits for the port search and then posts the scan settings, including
 * the port, from a background thread. ReceiveThread parses the stream as length-prefixed header,
 * option, status and data sections and reports results through ScanListener, while a cancel POST
 * goes out only once a job is active.
 */
package eu.dradelio.mfp1.npa;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.ui.components.AppState;
import eu.dradelio.mfp1.ui.fragments.debug.Log;

public class ScanClient {

	String tag = "ScanCommand";
	/**
	 * Local port the device connects back to. It stays -1 until PortSearchThread finds one, and
	 * ReceiveThread, startScan and trySendCancel all wait on or check that value.
	 */
	int port = -1;
	String host = null;
	String localIp = null;
	boolean duplex = false;

	ServerSocket serverSocket = null;
	ReceiveThread receiveThread = null;
	Socket clientSocket = null;
	/**
	 * One buffer is shared by the receive thread and every callback. It is cleared right after
	 * onScanFinished and onPageReceived, and again at each new job header, so a listener that
	 * keeps the bytes must copy them before returning.
	 */
	ArrayList<Byte> receivedData = null;
	DataOutputStream outputStream = null;

	PortSearchThread portSearchThread = null;

	boolean running = true;

	boolean scanning = false;
	boolean cancelled = false;// scan cancel flag
	/**
	 * Set when a job header is parsed and reset by JOBDONE or JOBCANCEL; a cancel is posted only
	 * while it is true.
	 */
	boolean jobActive = false;// scan cancel flag

	public ScanListener listener = null;

	public interface ScanListener {
		public void onScanFinished(ArrayList<Byte> data, int w, int h, int d);

		public void onPageReceived(ArrayList<Byte> data, int w, int h, int d, int p);

		public void onFileReceived(ArrayList<Byte> data, int p, boolean last);

		public void onScanCancelled();

		public void onScanRejected();

		public void onConnectionError();
	}

	/**
	 * Port probing begins at construction, so the port is usually known before startScan or the
	 * receive thread needs it. The third argument selects the duplex group of settings keys in
	 * buildScanSettings.
	 */
	public ScanClient(String host, String localIp, boolean s) {
		this.host = host;
		this.localIp = localIp;
		duplex = s;
		if (this.portSearchThread == null) {
			this.receivedData = new ArrayList<Byte>();
			this.portSearchThread = new PortSearchThread();
			this.portSearchThread.start();
		}
	}

	/**
	 * Reads six ASCII digits starting 12 bytes before the end of the collected line, skipping its
	 * last six bytes; for a 20-byte line the digits are bytes 8 to 13. Returns -1 when the line is
	 * under 12 bytes, the digits don't parse, or the value is negative.
	 */
	private int parseLengthField(ArrayList<Byte> text) throws IOException {
		int start = text.size() - 12;
		if (start < 0) {
			return -1;
		}
		byte[] s = new byte[6];
		for (int j = 0; j < 6; j++) {
			s[j] = text.get(start + j);
		}
		try {
			int value = Integer.parseInt(new String(s, "UTF-8"));
			return value < 0 ? -1 : value;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * The cancel body carries SCANTYPE=4 plus only the name, client address and mobile flag.
	 */
	private String buildPostBody(String ipAddress) {
		String str = new String();
		str = str + "SCANTYPE=4";
		str = str + "&NAME=1ClickPrint:TWAIN%20Scan%2001";
		str = str + "&IPADDRESS=" + ipAddress;
		str = str + "&MOBILE=1";

		return str;
	}

	/**
	 * resValue picks compression and depth: 2 gives RAW with DEPTH=1, 1 gives JPEG with DEPTH=8,
	 * and anything else JPEG with DEPTH=24. colorModeValue picks resolution: 0 gives 100, 1 gives
	 * 200, and others 300, or 200 when resValue is 2. So resValue 2 with colorModeValue 2 yields
	 * COMPRESSION=RAW, DEPTH=1, RESOLUTION=200, TYPE=RAW.
	 */
	public String buildScanSettings(int port, String ipAddress) {
		SettingsManager2 settings = SettingsManager2.getInstance();
		String encoding = "JPEG";
		int resolution = 300;
		boolean adf = settings.getBoolean(27);
		int resValue;
		int colorModeValue;
		int contrastModeValue;

		if (duplex) {
			resValue = settings.getInt(50);
			colorModeValue = settings.getInt(49);
			contrastModeValue = settings.getInt(51);
		} else {
			resValue = settings.getInt(10);
			colorModeValue = settings.getInt(9);
			contrastModeValue = settings.getInt(11);
		}

		if (resValue == 2) {
			encoding = "RAW";
		} else {
			encoding = "JPEG";
		}

		String str = new String();
		str = str + "SCANTYPE=2&";
		str = str + "ADVCONTRAST=3&";
		str = str + "BACKGROUNDREMOVAL=0&";
		str = str + "COMPRESSION=" + encoding + "&";
		if (contrastModeValue == 0) {
			str = str + "CONTRAST=TEXT&";
		} else if (contrastModeValue == 2) {
			str = str + "CONTRAST=PHOTO&";
		} else {
			str = str + "CONTRAST=MIXED&";
		}
		str = str + "DARKNESS=3&";
		switch (resValue) {
		default:
		case 0:
			str = str + "DEPTH=24&";
			break;
		case 1:
			str = str + "DEPTH=8&";
			break;
		case 2:
			str = str + "DEPTH=1&";
			break;
		}
		str = str + "DOCSOURCE=2&";
		str = str + "EDGETOEDGE=0&";
		str = str + "IPADDRESS=" + ipAddress + "&";
		str = str + "JPEGQUALITY=90&";
		str = str + "KEEPALIVE=1&";
		str = str + "MIRRORIMAGE=0&";
		str = str + "NAME=1ClickPrint:TWAIN%20Scan%2001&";
		str = str + "NEGATIVEIMAGE=0&";
		str = str + "ORIENTATION=PORTRAIT&";
		switch (colorModeValue) {
		default:
		case 2:
			if (resValue == 2) {
				resolution = 200;
			} else {
				resolution = 300;
			}
			break;
		case 1:
			resolution = 200;
			break;
		case 0:
			resolution = 100;
			break;
		}
		str = str + "RESOLUTION=" + resolution + "&";
		// The receive thread reads the same key 27 to choose between per-file and per-page
		// delivery.
		if (adf) {
			str = str + "SCANSOURCE=0&";
		} else {
			str = str + "SCANSOURCE=7&";
		}
		str = str + "SHARPNESS=0&";
		str = str + "SIZE=A4&";
		str = str + "START_NOW=1&";
		// Tells the device where to open its data connection, so port must already be set.
		str = str + "TCPPORT=" + String.valueOf(port) + "&";
		str = str + "TYPE=" + encoding + "&";
		str = str + "MOBILE=1";

		return str;
	}

	/**
	 * The reply is joined without line breaks, and its first seven characters are dropped.
	 * Anything from SHORTCUT onward is then cut, and any remainder other than 0 triggers
	 * onScanRejected. The normal path returns early, so onConnectionError fires only after an
	 * exception.
	 */
	class ScanRequester extends Thread {
		public void run() {

			HttpURLConnection con = null;
			BufferedReader in = null;

			try {
				Log.d(tag, "ipAddress ::::: " + host);

				URL url = new URL("http://" + host + "/netscan/post");
				con = (HttpURLConnection) url
						.openConnection();
				con.setDoOutput(true);
				con.setUseCaches(false);
				con.setRequestMethod("POST");
				con.addRequestProperty("Connection", "Keep-Alive");
				con.addRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				con.addRequestProperty(
						"Accept",
						"text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2");
				con.addRequestProperty("User-Agent", "HttpScanConnection");
				con.addRequestProperty("Host", host);
				String sendText = null;
				sendText = buildScanSettings(port, localIp);
				con.addRequestProperty("Content-Length",
						String.valueOf(sendText.length()));

				con.setConnectTimeout(30000);
				con.setReadTimeout(30000);

				PrintWriter out = new PrintWriter(con.getOutputStream());
				out.print(sendText);
				out.flush();
				out.close();

				in = new BufferedReader(new InputStreamReader(
						con.getInputStream(), "UTF-8"));

				String readText = new String();
				String readLine = null;
				while ((readLine = in.readLine()) != null) {
					readText = readText + readLine;
				}
				String result = readText.substring(7);
				Log.d(tag, "scan Result : " + readText);

				int shortcut_index = result.indexOf("SHORTCUT");
				if (shortcut_index != -1) {
					String shortcut = result.substring(0, shortcut_index);
					result = shortcut;
				}

				if (!result.equals("0")) {
					if (listener != null) {
						listener.onScanRejected();
					}
				}

				in.close();

				con.disconnect();
				return;

			} catch (MalformedURLException e) {

				e.printStackTrace();

			} catch (SocketTimeoutException e) {

				e.printStackTrace();

			} catch (IOException e) {

				e.printStackTrace();

			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (con != null) {
					con.disconnect();
				}
			}

			// Reached only through a catch block; finally has already released the reader and the
			// connection.
			if (listener != null) {
				listener.onConnectionError();
			}
		}
	}

	class CancelSender extends Thread {
		public void run() {
			sendCancel();
		}
	}

	/**
	 * mode, the dimensions and pageNo are declared outside the accept loop, so a connection
	 * resumes in whatever state the previous one left.
	 */
	class ReceiveThread extends Thread {
		public void run() {

			SettingsManager2 settings = SettingsManager2.getInstance();
			WifiNetwork netInfo = WifiNetwork.getInstance(AppState.getMainActivity());
			int BUF_SIZE = 1024;

			final int HEADER_RECEIVING = 0;
			final int HEADER_SCANOPT_RECEIVING = 1;
			final int STATUS_RECEIVING = 2;
			final int DATA_RECEIVING = 3;

			byte[] readBuffer = new byte[BUF_SIZE];

			running = true;

			try {

				// Polls every 1 ms until PortSearchThread publishes a port; an interrupt clears
				// running, which also skips the accept loop.
				while ((running) && (port == -1)) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
						running = false;
					}
				}

				InetAddress ipAddress = netInfo.getInetAddress();

				// Listens on the Wi-Fi address, the same address the port was probed on.
				serverSocket = new ServerSocket(port, 0, ipAddress);

				int mode = 0;

				int scanW = 0;
				int scanH = 0;
				int scanD = 0;
				int pageNo = 0;

				while (running) {

					clientSocket = serverSocket.accept();
					InputStream in = clientSocket.getInputStream();
					boolean adf = settings.getBoolean(27);

					ArrayList<Byte> headerText = new ArrayList<Byte>();
					ArrayList<String> valueText = new ArrayList<String>();

					// 受信
					System.gc();
					int totalCount = 0;
					int dataLeng = 0;
					int fileNo = 0;
					int readSize = 0;
					// Reads until the device closes the connection; a -1 read skips the byte loop
					// and ends it.
					while (readSize != -1) {

						readSize = in.read(readBuffer);
						for (int i = 0; i < readSize; i++) {

							switch (mode) {
							case HEADER_RECEIVING: {
								byte m = readBuffer[i];
								headerText.add(new Byte((byte) (m & 0xFF)));

								// A line feed ends a candidate header line. A line without a valid
								// length field is discarded and the mode is kept.
								if (m == 10) {
									// 6-digit length field that ends 6 bytes before the line end
									int headerLeng = parseLengthField(headerText);
									headerText.clear();
									if (headerLeng >= 0) {
										dataLeng = headerLeng;
										receivedData.clear();

										Log.d(tag, "Scan ReceiveData Start");

										jobActive = true;
										// A cancel requested before the job began is sent now that
										// the device has started.
										trySendCancel();

										mode = HEADER_SCANOPT_RECEIVING;
										totalCount = 0;
									}
								}
								// Reset for every byte handled in this mode, so dimensions and
								// page numbers never carry over from the previous job.
								scanW = 0;
								scanH = 0;
								scanD = 0;
								pageNo = 0;
							}
								break;
							case HEADER_SCANOPT_RECEIVING: {
								byte m = readBuffer[i];
								headerText.add(new Byte((byte) (m & 0xFF)));
								// Options arrive as NAME=value& pairs, and the trailing & is cut
								// before parsing, so WIDTH=2480& yields 2480.
								if (m == '&') {
									byte[] s = new byte[headerText.size()];
									for (int j = 0; j < headerText.size(); j++)
										s[j] = headerText.get(j).byteValue();
									String r = new String(s, "UTF-8");

									valueText.add(r);

									try {
										if (r.startsWith("WIDTH=")) {
											scanW = Integer.parseInt(r.substring(
													"WIDTH=".length(),
													r.length() - 1));
											Log.d("ScanFragment", "Width = " + scanW);
										}
										if (r.startsWith("HEIGHT=")) {
											scanH = Integer.parseInt(r.substring(
													"HEIGHT=".length(),
													r.length() - 1));
											Log.d("ScanFragment", "Height = "
													+ scanH);
										}
										if (r.startsWith("DEPTH=")) {
											scanD = Integer.parseInt(r.substring(
													"DEPTH=".length(),
													r.length() - 1));
											Log.d("ScanFragment", "depth = "
													+ scanD);
										}
									} catch (NumberFormatException e) {
										e.printStackTrace();
									}
									headerText.clear();
								}
								// dataLeng counts every option byte, separators included; after
								// that many bytes, status lines follow.
								totalCount++;
								if (totalCount >= dataLeng) {
									headerText.clear();
									mode = STATUS_RECEIVING;
								}
							}
								break;
							case STATUS_RECEIVING: {
								byte m = readBuffer[i];
								headerText.add(new Byte((byte) (m & 0xFF)));
								if (m == '\n') {
									byte[] s = new byte[headerText.size()];
									for (int j = 0; j < headerText.size(); j++)
										s[j] = headerText.get(j).byteValue();
									String r = new String(s, "UTF-8");

									// With key 27 on, completion arrives as the last file;
									// otherwise onScanFinished gets the buffer as it stands.
									if (r.indexOf("JOBDONE") != -1) {
										Log.d("TCP Server", "JOBDONE");
										jobActive = false;
										cancelled = false;

										if (adf) {
											if (listener != null) {
												listener.onFileReceived(receivedData,
														fileNo, true);
												fileNo = 0;
											}
										} else {
											if (listener != null) {
												listener.onScanFinished(receivedData, scanW,
														scanH, scanD);
											}
										}

										receivedData.clear();
										mode = HEADER_RECEIVING;
										pageNo = 0;
									} else if (r.indexOf("JOBCANCEL") != -1) {
										Log.d("TCP Server", "JOBCANCEL");
										jobActive = false;
										cancelled = false;

										if (listener != null) {
											listener.onScanCancelled();
										}

										receivedData.clear();
										mode = HEADER_RECEIVING;
										pageNo = 0;

									} else {
										// Uses the same length rule as the header: the six digits
										// before the line's last six bytes give the size of the
										// binary block that follows.
										if (r.startsWith("BLOCK=")) {
											int blockLeng = parseLengthField(headerText);
											if (blockLeng >= 0) {
												dataLeng = blockLeng;
												Log.d("ScanFragment", "BLOCK="
														+ blockLeng);

												totalCount = 0;
												mode = DATA_RECEIVING;
											}
										} else if (r.startsWith("NEWFILE")) {
											Log.d("TCP Server", "NEWFILE");

											if (adf) {
												if (listener != null) {
													listener.onFileReceived(receivedData,
															fileNo, false);
													fileNo++;
												}
											}

											mode = HEADER_RECEIVING;
											totalCount = 0;
										}
									}
									headerText.clear();
								}
							}
								break;
							// Collects exactly dataLeng bytes. With key 27 off, each block is a
							// page handed to onPageReceived before the buffer is cleared; with it
							// on, blocks accumulate until NEWFILE or JOBDONE.
							case DATA_RECEIVING: {
								byte m = readBuffer[i];
								receivedData.add(Byte.valueOf((byte) (m & 0xFF)));
								totalCount++;
								if (totalCount >= dataLeng) {
									if (!adf) {
										if (listener != null) {
											listener.onPageReceived(receivedData, scanW,
													scanH, scanD, pageNo);
										}

										pageNo++;
										receivedData.clear();
									}

									mode = STATUS_RECEIVING;
								}
							}
								break;

							default:
								break;
							}
						}
					}

					clientSocket.close();
				}

				serverSocket.close();

			} catch (IOException e) {
				e.printStackTrace();
				closeSockets();
				receiveThread = null;
				if (listener != null) {
					listener.onConnectionError();
				}
			}

		}
	}

	/**
	 * Starts the receiver only while receiveThread is null. It may run before startScan, because
	 * the thread waits for the port itself.
	 */
	public void start2() {
		scanning = true;

		if (receiveThread == null) {
			receiveThread = new ReceiveThread();
			receiveThread.start();
		}
	}

	private void closeSockets() {
		try {
			if (clientSocket != null) {
				clientSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setListener(ScanListener l) {
		listener = l;
	}

	// start scan
	public boolean startScan() {
		// Resetting both flags keeps a cancel left over from an earlier scan from firing during
		// this one.
		cancelled = false;
		jobActive = false;

		// Blocks the caller until PortSearchThread has finished, because the request tells
		// the device which TCPPORT to connect back to.
		try {
			portSearchThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		if (this.port == -1) {
			return false;
		}
		ScanRequester sr = new ScanRequester();
		sr.start();

		return true;
	}

	// cancel scan
	public void cancelScan() {
		Log.d(tag, "ScanCancel");
		cancelled = true;

		trySendCancel();
	}

	/**
	 * Synchronized because both the caller and the receive thread call it. Checking and clearing
	 * cancelled together means one cancelScan yields at most one cancel POST; the return value
	 * says whether one was dispatched.
	 */
	public synchronized boolean trySendCancel() {
		Log.d(tag, "Scan Cancel : " + (cancelled ? "true" : "false") + " ,"
				+ (jobActive ? "true" : "false"));
		if (cancelled && jobActive && port != -1) {
			Log.d(tag, "ScanCancel Send");
			CancelSender cs = new CancelSender();
			cs.start();
			cancelled = false;

			return true;
		}

		return false;
	}

	/**
	 * The reply is read fully and discarded; only an exception leads to onConnectionError.
	 */
	public void sendCancel() {

		try {
			URL url = new URL("http://" + host + "/netscan/post");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.addRequestProperty("Connection", "Keep-Alive");
			con.addRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			con.addRequestProperty("Accept",
					"text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2");
			con.addRequestProperty("User-Agent", "HttpScanConnection");
			con.addRequestProperty("Host", host);
			String sendText = null;
			sendText = buildPostBody(localIp);

			con.addRequestProperty("Content-Length",
					String.valueOf(sendText.length()));
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			PrintWriter out = new PrintWriter(con.getOutputStream());
			out.print(sendText);
			out.flush();
			out.close();
			BufferedReader in = new BufferedReader(new InputStreamReader(
					con.getInputStream(), "UTF-8"));
			String readText = new String();
			String readLine = null;
			while ((readLine = in.readLine()) != null) {
				readText = readText + readLine;
			}

			Log.d(tag, "ScanCancel Send end");

			in.close();
			con.disconnect();
			return;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (listener != null) {
			listener.onConnectionError();
		}
	}

	/**
	 * Probes ports 2000 to 2499 in order by binding a throwaway client socket on the Wi-Fi
	 * address, and keeps the first port that binds.
	 */
	class PortSearchThread extends Thread {
		int startPort = 2000;
		int endPort = 2500;

		WifiNetwork netInfo = WifiNetwork.getInstance(AppState.getMainActivity());

		public void run() {
			Log.d(tag, "Start PortSearchThread.run()");

			InetAddress ia = netInfo.getInetAddress();

			// try sockets to find port number
			for (int p = startPort; p < endPort; p++) {
				int mPort = -1;
				Socket soc = null;
				try {
					soc = new Socket();
					soc.bind(new InetSocketAddress(ia, p));
					mPort = soc.getLocalPort();
				} catch (IOException e) {
					e.printStackTrace();
					mPort = -1;
				} finally {
					try {
						soc.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// Written on every attempt, so port stays -1 when no port in the range binds.
				port = mPort;

				if (port != -1) {
					break;
				}

			}

			Log.d(tag, "End PortSearchThread.run() portNum=" + port);
		}

	}

}
