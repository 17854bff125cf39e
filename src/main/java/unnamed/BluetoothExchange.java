package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothExchange extends Mode implements Runnable {
	// host to recieve and display messages
	private ChatModel host;

	// how many times the mode switchted between
	// master and slave
	private int switchCount;

	// does we save discoverable mode?
	// - it's possible that the device is not able to modify discoverable mode
	private boolean canRestoreDiscoverable;

	// saved discoverable mode
	private int savedDiscoverable;

	// slave connections keyed by bluetooth address
	private Hashtable slaveConnections;

	// slave service accepting incoming connections
	private SlaveService slaveService;

	// searching for slave-mode service
	private BtDiscoveryAgent masterService;

	// randomness for the role selection and search time
	private static Random random = new Random(System.currentTimeMillis());

	// number of messages sent
	private int messageCounter = 0;

	// the chosen way of connecting: 1 auto, 2 host, 3 join.
	private int connectionState;

	// local bluetooth address
	private String localAddress;

	// the connection accepted by the slave service and its bluetooth
	// address; used as the default recipient.
	private BluetoothConnection defaultRecipient;
	private String defaultRecipientAddress;

	public BluetoothExchange(int connectionState, ChatModel host) {
		this.connectionState = connectionState;
		slaveConnections = new Hashtable();
		this.host = host;
	}

	// get the local bluetooth address 
	public synchronized String getName() throws Exception {
		if (localAddress == null) {
			localAddress = LocalDevice.getLocalDevice().getBluetoothAddress();
		}

		return localAddress;
	}

	// sends a message from this current exchange point
	public void dispatch(SmsMessage m) throws Exception {
		if (mode == 3) {
			broadcast(m);
			return;
		}

		if (mode == 1) {
			sendToPeer(m);
			return;
		}

		return;
	}

	/**
	 * private void sendTo(BluetoothConnection, SmsMessage)
	 * <br /><br />
	 * Send a message to a specific recipient.
	 * This message is queued for asynchronous delivery
	 */
	private void sendTo(BluetoothConnection remote, SmsMessage msg) throws Exception
	{
		if (msg.sender == null) {
			throw new Exception("Uninitialized Sender...");
		}

		if (remote != null) {
			remote.enqueue(new Integer(++messageCounter), msg);
		}
	}

	// sends to the default recipient
	public void sendToPeer(SmsMessage m) throws Exception {
		sendTo(defaultRecipient, m);
	}

	// we're broadcasting to all slaves here...
	public void broadcast(SmsMessage m) throws Exception {
		Enumeration e = slaveConnections.keys();
		String slaveName;
		BluetoothConnection conn;

		while (e.hasMoreElements()) {
			slaveName = (String) e.nextElement();
			// don't resend to the originator
			if (slaveName.equals(m.sender)) {
				continue;
			}

			conn = (BluetoothConnection) slaveConnections.get(slaveName);
			if (conn != null) {
				sendTo(conn, m);
			}
		}
	}

	/**
	 * void process(SmsMessage)
	 * <br /><br />
	 * Sends a point-to-point message to its recipient.
	 */
	public void process(SmsMessage msg) throws Exception {
		String recipientAddress = null;
		BluetoothConnection target = null;

		if ((recipientAddress = msg.recipient) == null) {
			throw new Exception("No Recipient specified in " + "Point-to-point messaging...");
		}

		// where to send this message
		if (recipientAddress.equals(defaultRecipientAddress)) {
			target = defaultRecipient;
		} else {
			target = (BluetoothConnection) slaveConnections.get(recipientAddress);
		}

		// target should be null if we cannot locate the proper user
		sendTo(target, msg);
	}

	/**
	 * void forwardMessage(BluetoothConnection, SmsMessage)
	 * <br /> <br /> 
	 * Forwards a message and/or passes it on to the screen
	 */
	public void forwardMessage(BluetoothConnection conn, SmsMessage msg) {
		if (mode == 3) {
			if (msg.type == SmsMessage.TYPE_PLAIN) {
				try {
					System.out.println("Forwarding to all recipients");
					broadcast(msg);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				// msg being sent to us, or forward?
				if (!localAddress.equals(msg.recipient)) {
					try {
						// forward..
						System.out.println("Forwarding to recipient = " + msg.recipient);
						process(msg);
						return;
					} catch (Exception ex) {
						ex.printStackTrace();
						return;
					}
				}
			}
		}

		defaultSession.handleMessage(msg);
	}

	private void startMaster() throws BluetoothStateException {
		Log.info("start master service");
		mode = 3;

		// not discoverable while searching as master
		try {
			LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
		} catch (BluetoothStateException e) {
			Log.error("Error changing inquiry access type: " + e.getMessage(), e);
			throw e;
		}

		// start master service
		if (masterService == null) {
			System.out.println("Starting a new exchange discovery agent...");
			masterService = new BtDiscoveryAgent(this, "526E6DEEBE244C3D9BDAEED094718146", DiscoveryAgent.LIAC, host, connectionState);
		} else {
			masterService.reset();
		}

		if (connectionState != 1) {
			host.inquiry = masterService;
		}

		// start masterservice
		masterService.start();
	}

	/**
	 * public void stopMaster() 
	 * <br /><br />
	 * stops the discovery agent and detaches it from the host
	 */
	public void stopMaster() {

		mode = 4;

		if (masterService != null) {
			masterService.stop();
		}

		if (host != null) {
			host.inquiry = null;
		}
	}

	private void startSlave() throws BluetoothStateException {
		Log.info("start slave service");

		mode = 1;
		try {
			Log.info("try to set inquiry mode");
			//set inquiry mode
			LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.LIAC);

			Log.info("create new slave service");
			// create new slave service
			if (slaveService == null) {
				slaveService = new SlaveService() {

					private final String address = "btspp://localhost:526E6DEEBE244C3D9BDAEED094718146;authenticate=false;authorize=false;encrypt=false";

					private StreamConnectionNotifier notifier = null;

					private volatile boolean stopped;

					private BluetoothExchange owner;

					{
						this.owner = BluetoothExchange.this;
						Log.info("SlaveService: waiting to accept connections on " + address);

						// start waiting to accept
						Thread t = new Thread(this);
						t.start();
					}

					/**
					 * public void restart()
					 * <br /> <br />
					 * Starts accepting again after a previous stop
					 */
					public void restart() {
						stopped = false;
						notifier = null;
						// start waiting to accept
						Thread t = new Thread(this);
						t.start();
					}

					/**
					 * stop this slave service 
					 */
					public void stop() {
						if (!stopped) {
							synchronized (this) {
								stopped = true;
							}

							try {
								if (notifier != null) {
									notifier.close();
								}
							} catch (IOException e) {
								// ignore it 
							}

							Log.info("SlaveService: Closing connector...");
						}
					}

					/**
					 * run the thread... 
					 */
					public void run() {
						this.stopped = false;

						// create connector
						try {
							Log.info("SlaveService: Openning connector...");
							BluetoothExchange.getHost(this.owner).onConnectorOpening();
							notifier = (StreamConnectionNotifier) Connector.open(address);
						} catch (IOException e) {
							Log.error("Error while starting SlaveService", e);
							stopped = true;
						} catch (SecurityException e) {
							Log.error("SecurityException while starting " + "SlaveService", e);
							stopped = true;
						} catch (Exception e) {
							Log.error("General Exception while starting SlaveService", e);
							stopped = true;
						}

						// process a connection
						while (!stopped) {
							StreamConnection c = null;
							try {
								Log.info("SlaveService: Waiting for connections...");
								BluetoothExchange.getHost(this.owner).onWaitingConnection();
								c = (StreamConnection) notifier.acceptAndOpen();

								Log.info("Slave Service: new connection accepted");

								if (!stopped) {
									RemoteDevice dev = RemoteDevice.getRemoteDevice(c);
									String address = dev.getBluetoothAddress();
									String name = "";

									try {
										name = dev.getFriendlyName(false);
									} catch (Exception e) {}

									BluetoothConnection bc = new BluetoothConnection(owner, name, address, c);

									// the new incoming connection becomes the default recipient
									owner.setDefaultRecipient(address, bc);
									owner.notifyConnected(bc);
								}
							} catch (IOException e) {
								if (!stopped) {
									Log.error("IOException occurred during accept and open", e);
								}
							} catch (SecurityException e) {
								if (!stopped) {
									Log.error("SecurityException occurred during accept and open", e);
								}
							}
						}
					}
				};
			} else {
				// restart it
				slaveService.restart();
			}

			Log.info("started slave service");
			host.onSlaveServiceStart();
		} catch (BluetoothStateException e) {
			Log.error("Error changing inquiry access type: " + e.getMessage(), e);
			throw e;
		}
	}

	public void stopSlave() {

		mode = 2;
		if (slaveService != null) {
			slaveService.stop();
		}

		host.onSlaveServiceStop();
	}

	/**
	 * public void addSlave(String, BluetoothConnection)
	 * <br /><br />
	 * Add a slave connection to the slave list
	 */
	public void addSlave(String bluetoothAddress, BluetoothConnection bc) {
		System.out.println("Exchange: Adding [" + bluetoothAddress + "] to slave...");
		slaveConnections.put(bluetoothAddress, bc);
		defaultSession.onSlaveAdded(bluetoothAddress);
	}

	public void removeSlave(String bluetoothAddress) {
		System.out.println("Exchange: Removing [" + bluetoothAddress + "] from slave...");
		slaveConnections.remove(bluetoothAddress);
	}

	public void setDefaultRecipient(String bluetoothAddress, BluetoothConnection bc) {
		defaultRecipient = bc;
		defaultRecipientAddress = bluetoothAddress;
	}

	public int slaveCount() {
		return slaveConnections.size();
	}

	public boolean hasSlave(String key) {
		return slaveConnections.containsKey(key);
	}

	/**
	 * void stopAll()
	 * <br /><br />
	 * a soft destructor method. closes all list items and connections.
	 * does not discard the connection objects. 
	 */
	public void stopAll() {
		mode = 0;

		if (defaultRecipient != null) {
			defaultRecipient.close();
		}

		Enumeration e = slaveConnections.elements();

		while (e.hasMoreElements()) {
			BluetoothConnection bc = (BluetoothConnection) e.nextElement();
			bc.close();
		}

		slaveConnections.clear();
	}

	/**
	 * void enter()
	 * <br /><br />
	 * Enter this bluetooth exchange.
	 */
	public synchronized void enter() throws Exception {
		if (this.workerThread == null) {
			this.workerThread = new Thread(this);
			workerThread.start();
		}

		return;
	}

	/**
	 * void exit()
	 * <br /><br />
	 * Leave this bluetooth exchange
	 */
	public synchronized void exit() throws Exception {
		this.workerThread = null;
		if (mode == 1) {
			stopSlave();
		} else if (mode == 3) {
			stopMaster();
		}
		stopAll();
	}

	/**
	 * picks a search time for the automatic role selection.
	 * now and then the discovery timeout is stretched to 5/4.
	 */
	private int pickSearchTime(boolean pickSlave) {

		int rand = random.nextInt();
		if (rand < 0) {
			rand *= -1;
		}

		long searchTime = 0;
		if (rand % 16 < 2) {
			searchTime = BtDiscoveryAgent.getDiscoveryTimeout();
			searchTime = (searchTime * 5) / 4;
		} else {
			searchTime = BtDiscoveryAgent.getDiscoveryTimeout();
		}

		Log.info("Search Time = " + searchTime);
		return (int) searchTime;
	}

	/**
	 * runs an exchange role.
	 * decides whether or not to be a master or a slave. does delegation.
	 *
	 */
	private long runRole() {
		long timeRemaining = 0;

		switch (connectionState) {
			case 3:
				Log.info("start slave...");
				timeRemaining = Long.MAX_VALUE;
				try {
					this.startSlave();

				} catch (BluetoothStateException e) {
					timeRemaining = 5 * 1000;
				}

				break;
			case 2:
				Log.info("start master...");
				timeRemaining = Long.MAX_VALUE;
				try {
					this.startMaster();
				} catch (BluetoothStateException e) {
					timeRemaining = 5 * 1000;
				}

				break;
			default:
				Log.info("Randomly start master/slave...");
				int rand = random.nextInt();

				if (rand < 0) {
					rand *= -1;
				}

				// even odds for slave and master
				if (rand % 20 < 10) {
					// slave

					// see how long to search if we pick the new role, slave
					timeRemaining = (int) this.pickSearchTime(true);

					try {
						this.startSlave();
					} catch (BluetoothStateException e) {
						timeRemaining = 5 * 1000;
					}
				} else {
					// master
					timeRemaining = (int) this.pickSearchTime(false);

					try {
						this.startMaster();
					} catch (BluetoothStateException e) {
						timeRemaining = 5 * 1000;
					}
				}

				break;
		}

		++switchCount;

		return timeRemaining;

	}

	/**
	 * void run() 
	 * <br /><br />
	 * worker loop: picks a role and drops it again when its search time
	 * has passed without a connection
	 */
	public final void run() {
		try {
			synchronized (this) {
				localAddress = LocalDevice.getLocalDevice().getBluetoothAddress();
			}
		} catch (Exception e) {
			Log.error("Cannot get local device bluetooth address.", e);
		}

		// see if we can restore discoverable mode
		try {
			canRestoreDiscoverable = true;
			savedDiscoverable = LocalDevice.getLocalDevice().getDiscoverable();
		} catch (BluetoothStateException e) {
			canRestoreDiscoverable = false;
		}

		long t = System.currentTimeMillis();
		long timeToOptionallyWander = 0;
		long currentTime = 0;

		Thread currThread = Thread.currentThread();

		// run until the worker thread is replaced
		while (this.workerThread == currThread) {
			synchronized (this) {
				// stop if someone turned off your worker thread status
				if (this.workerThread != currThread) {
					break;
				}

				currentTime = System.currentTimeMillis();

				switch (mode)
				{
					case 0:
						t = System.currentTimeMillis();
						timeToOptionallyWander = this.runRole();
						break;
					case 1:
						// only switch while nobody is connected
						if (currentTime - t > timeToOptionallyWander && defaultRecipientAddress == null) {
							System.out.println("Current Time: " + currentTime);
							System.out.println("Switch Time: " + t);
							System.out.println("Search Time: " + timeToOptionallyWander);
							stopSlave();
						}
						break;
					case 2:
						t = System.currentTimeMillis();
						timeToOptionallyWander = this.runRole();
						break;
					case 3:
						// only stop when no slaves are connected
						if (currentTime - t > timeToOptionallyWander && slaveConnections.size() == 0) {
							System.out.println("Current Time: " + currentTime);
							System.out.println("Switch Time: " + t);
							System.out.println("Search Time: " + timeToOptionallyWander);
							stopMaster();
						}
						break;
					case 4:
						t = System.currentTimeMillis();
						timeToOptionallyWander = this.runRole();
						break;
				}

				try {
					// 1000 milliseconds = 1 sec
					this.wait(1000);
				} catch (InterruptedException ie) {
					;
				}
			}
		}

		if (canRestoreDiscoverable == true) {
        	try {
				Log.info("restore discoverable mode: " + savedDiscoverable);
                LocalDevice localDevice = LocalDevice.getLocalDevice();
                localDevice.setDiscoverable(savedDiscoverable);
            } catch (BluetoothStateException e) {
				Log.info("Error on restoring discoverable mode");
                e.printStackTrace();
            }
        }

		return;
	}

	public void notifyConnected(BluetoothConnection bc) {
		String address = bc.address;
		String name = bc.name;

		host.onAcceptConnection(address, name, connectionState);
		defaultSession.onConnected(address);
	}

	/**
	 * handleClose(BluetoothConnection)
	 * <br /><br />
	 * Handles a closed connection through the mode state machine.
	 */
	public void handleClose(BluetoothConnection bc) {

		try {
			if (mode == 3) {
				removeSlave(bc.address);
				defaultSession.onConnectionClosed(bc.address);
				// are we done here?
				if (slaveConnections.size() == 0) {
					stopMaster();
				}
			} else if (mode == 1) {
				mode = 5;
				setDefaultRecipient(null, null);
				// stop the slave service; the worker loop picks a new role
				stopSlave();
				defaultSession.onConnectionClosed(bc.address);
			}
		} catch (Exception e) {
			Log.error("handleClose", e);
		}
	}

	public void onDisconnected(BluetoothConnection bc, String disconnectMsg) {
		// should just consider this as a closed connection
		handleClose(bc);
	}

	/**
	 * public void onLinkLost(BluetoothConnection, String)
	 * <br /><br />
	 * a lost link is handled as a closed connection
	 */
	public void onLinkLost(BluetoothConnection bc, String msg) {
		handleClose(bc);
	}

	public static final ChatModel getHost(BluetoothExchange exch) {
		return exch.host;
	}

	private volatile Thread workerThread;

	// service accepting incoming connections while in slave mode
	private interface SlaveService extends Runnable {
		void restart();

		void stop();
	}
}
