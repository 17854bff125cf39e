/*
 * Runs Bluetooth discovery in a loop on a worker thread: start() launches run(), which alternates
 * between device inquiries and per-device service searches until stop() clears the worker. The
 * stack calls deviceDiscovered and inquiryCompleted during an inquiry, and servicesDiscovered and
 * serviceSearchCompleted during searches. Those callbacks fill foundDevices, transIds and
 * serviceRecords, which run() reads to pick its next step. Devices with a record matching the UUID
 * are reported through ChatModel and, in connection state 1, passed to connectToSlave, which
 * registers a BluetoothConnection with the BluetoothExchange. The timing fields are static, so all
 * instances share and update them.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public final class BtDiscoveryAgent implements DiscoveryListener, Runnable {

    /**
     * Caps the multiplier of durationStep in getDiscoveryTimeout.
     */
    private static final int SERVICE_SEARCH_MAX_LOOP = 2;

    /**
     * Grows in run() to the longest measured gap between two inquiry starts; reset() restores
     * 20000.
     */
    private static long discoveryDuration = 20000;
    private static long durationStep = 5000;
    /**
     * Each constructor overwrites this from the local device's connected-device limit; run() stops
     * starting inquiries once the manager holds this many slaves.
     */
    private static int maxDevices = 1;
    private final int maxTransactions;

    private final int inquiryLength;
    private final UUID uuid;

    /**
     * Volatile because the worker thread and the stack's callback threads both read and write
     * these fields.
     */
    private volatile boolean inquiring = false;
    /**
     * Counts searches started but not yet reported by serviceSearchCompleted; startInquiry waits
     * until this is zero.
     */
    private volatile int pendingSearches = 0;
    private volatile Thread worker;

    private DiscoveryAgent agent;
    private Vector foundDevices = new Vector();
    private Vector transIds = new Vector(); // holds the service search transaction ids
    /**
     * Maps a remote Bluetooth address to the first matching service record found for it; cleared
     * at each new inquiry.
     */
    private Hashtable serviceRecords = new Hashtable();

    private BluetoothExchange manager;
    private ChatModel callbacks;
    /**
     * Value 1 is the auto mode: connect as soon as a service is found and skip the 15 s pause in
     * run().
     */
    private final int connectionState;

    /**
     * Integer.parseInt throws NumberFormatException if either stack property is absent or not
     * numeric, so construction fails on such a stack. The false flag makes the UUID string parse
     * as a 128-bit UUID.
     */
    public BtDiscoveryAgent(BluetoothExchange manager, String uuid, int deviceInquiryTime, ChatModel callbacks, int connectionState) {
        // maximum number of concurrent service search transactions supported by the local device
        maxTransactions = Integer.parseInt(LocalDevice.getProperty("bluetooth.sd.trans.max"));
        maxDevices = Integer.parseInt(LocalDevice.getProperty("bluetooth.connected.devices.max"));

        this.uuid = new UUID(uuid, false);
        this.inquiryLength = deviceInquiryTime;
        this.manager = manager;
        this.callbacks = callbacks;
        this.connectionState = connectionState;
    }

    /**
     * Restores the timing defaults and replaces the three collections; inquiring, pendingSearches
     * and maxDevices keep their values.
     */
    public final void reset() {
        System.out.println("reset BTExchangeDiscoveryAgent");
        discoveryDuration = 20000;
        durationStep = 5000;
        foundDevices = new Vector();
        transIds = new Vector(); // holds the service search transaction ids
        serviceRecords = new Hashtable();
    }

    /**
     * Example: with the defaults and maxDevices 1 this gives 20000 + 5000 * 1 = 25000 ms; with
     * maxDevices 7 the multiplier is capped at 2, giving 30000 ms.
     */
    public static final long getDiscoveryTimeout() {
        if (maxDevices <= SERVICE_SEARCH_MAX_LOOP) {
            return discoveryDuration + durationStep * maxDevices;
        } else {
            return discoveryDuration + durationStep * SERVICE_SEARCH_MAX_LOOP;
        }
    }

    public synchronized final void start() {
        try {
            // The agent must be set before the worker starts, because startInquiry and
            // startServiceSearch, reached from run(), dereference it.
            agent = LocalDevice.getLocalDevice().getDiscoveryAgent();

            worker = new Thread(this);
            worker.start();
        } catch (BluetoothStateException ex) {
            Log.error("Failed to get a discovery agent.", ex);
        }
    }

    /**
     * Clearing worker makes run() leave its loop at the next check, once its current wait ends;
     * stop() does not notify the waiting thread.
     */
    public synchronized final void stop() {
        worker = null;
        cancelInquiry();
        cancelServiceSearches();
    }

    public final void startInquiry() {
        // Refuses to start while an inquiry or any service search is still running, so records
        // from an old round cannot mix with the new one.
        if (!inquiring && pendingSearches == 0) {
            foundDevices.removeAllElements();
            for (Enumeration keys = serviceRecords.keys(); keys.hasMoreElements();) {
                serviceRecords.remove(keys.nextElement());
            }

            try {
                // setDiscoverable can throw BluetoothStateException, which skips the inquiry and
                // is only logged.
                LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
                agent.startInquiry(inquiryLength, this);
                // Set only after startInquiry succeeds, so a failed start leaves run() free to try
                // again on its next pass.
                inquiring = true;
                callbacks.onInquiryStart();
            } catch (BluetoothStateException ex) {
                Log.error("Error during startInquiry", ex);
            }
        }
    }

    /**
     * Returns false only when an inquiry is running and the stack refuses to cancel it; inquiring
     * then stays true.
     */
    private boolean cancelInquiry() {
        Log.debug("Cancel pending inquiries");
        boolean retval = true;
        if (inquiring) {
            if (agent.cancelInquiry(this)) {
                inquiring = false;
                callbacks.onInquiryAbort();
            } else {
                retval = false;
            }
        }
        return retval;
    }

    /**
     * discType is not checked, so a completed, terminated or failed inquiry all end the same way.
     */
    public final void inquiryCompleted(int discType) {
        inquiring = false;
        callbacks.onInquiryStop();
    }

    public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
        String address = btDevice.getBluetoothAddress();
        String name = "";
        try {
            // With false the stack may answer from a name it already knows rather than asking the
            // device; on IOException the name stays empty.
            name = btDevice.getFriendlyName(false);
        } catch (IOException ex) {
        }
        // Devices already registered as slaves are neither queued for a service search nor
        // reported.
        if (!manager.hasSlave(btDevice.getBluetoothAddress())) {
            Log.debug(" Device discovered= " + btDevice.getBluetoothAddress() + " major device class=" +
                    cod.getMajorDeviceClass() + " minor device class=" +
                    cod.getMinorDeviceClass());
            foundDevices.addElement(btDevice);
            callbacks.onDeviceDiscovered(address, name);
        }
    }

    private void startServiceSearch() {
        // Each call searches only the head of foundDevices, and only while the local device can
        // take another concurrent transaction.
        if (foundDevices.size() > 0 && pendingSearches < maxTransactions) {
            synchronized (this) {
                callbacks.onServiceSearchStart();

                // search service from first device in list
                RemoteDevice btDevice = (RemoteDevice) foundDevices.elementAt(0);
                UUID[] uuidSet = new UUID[1];
                uuidSet[0] = uuid;
                try {
                    // Null attributes request only the default attribute set.
                    final int[] attributes = null;
                    // The catch undoes this count when the stack rejects the search.
                    pendingSearches++;

                    int transId = agent.searchServices(attributes, uuidSet, btDevice, this);

                    Log.debug("starting service search on device=" + btDevice.getBluetoothAddress() +
                            " transId=" + transId);
                    transIds.addElement(new Integer(transId));
                    // The device leaves the queue only after a successful start, so a rejected
                    // search is retried on the same device on the next pass.
                    foundDevices.removeElementAt(0);
                } catch (BluetoothStateException ex) {
                    pendingSearches--;
                    Log.error("Error, could not perform service search: '", ex);
                }
            }
        }
    }

    /**
     * pendingSearches is not changed here; it drops only when serviceSearchCompleted runs. Returns
     * false if any transaction could not be cancelled; those ids stay in transIds.
     */
    private boolean cancelServiceSearches() {
        Log.debug("Cancel service search");
        boolean result = true;
        int transId = 0;
        Integer transaction = null;
        // iterate backwards so removing a cancelled transaction does not skip the next one
        for (int i = transIds.size() - 1; i >= 0; i--) {
            transaction = (Integer) transIds.elementAt(i);
            transId = transaction.intValue();
            if (agent.cancelServiceSearch(transId)) {
                transIds.removeElement(transaction);
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * responseCode is not checked, so completed, terminated and failed searches are handled alike.
     */
    public final void serviceSearchCompleted(int transId, int responseCode) {
        // The stack's thread counts down under the lock that startServiceSearch counts up under.
        synchronized (this) {
            pendingSearches--;
        }
        Integer tid = null;
        for (int i = 0; i < transIds.size(); i++) {
            tid = (Integer) transIds.elementAt(i);
            if (tid.intValue() == transId) {
                transIds.removeElement(tid);
                break;
            }
        }

        boolean ok = true;
        // Fails only when this was the last listed search, no inquiry is running and the round
        // stored no records; e.g. two searches on devices without the service report true on the
        // first completion, while one id is still listed, and false on the second.
        if (!inquiring && transIds.size() == 0 && serviceRecords.size() == 0) {
            ok = false;
            Log.error("No matching services found");
        }

        callbacks.onServiceSearchCompleted(ok);
    }

    public final void servicesDiscovered(int transId, ServiceRecord[] serviceRecordArray) {
        Log.debug("servicesDiscovered: transId=" + transId + " # serviceRecords=" +
                serviceRecordArray.length);

        // Any count other than one is logged and ignored, so a device that returns two matching
        // records is never stored.
        if (serviceRecordArray.length == 1) {
            RemoteDevice hostDevice = serviceRecordArray[0].getHostDevice();
            String address = hostDevice.getBluetoothAddress();

            String name = "";
            try {
                name = hostDevice.getFriendlyName(false);
            } catch (Exception ex) {
            }

            // Only the first record per address is kept and reported; later ones for the same
            // address are dropped.
            if (!serviceRecords.containsKey(address)) {
                serviceRecords.put(address, serviceRecordArray[0]);
                callbacks.onServiceDiscovered(address, name);

                if (connectionState == 1) {
                    // auto: add remote device and do connection after service discovered
                    try {
                        // connectToSlave has already logged the IOException, so it is dropped here
                        // and discovery goes on.
                        connectToSlave(address, name);
                    } catch (IOException ex) {
                    }
                }
            }
        } else {
            Log.error("Error: Unexpected number (" + serviceRecordArray.length +
                    ") of service records in servicesDiscovered callback, transId=" + transId);
        }
    }

    /**
     * Uses the record servicesDiscovered stored for the address; an address with no record passes
     * null to BluetoothConnection. A failure is logged and rethrown to the caller.
     */
    public final void connectToSlave(String slave_address, String slave_name) throws IOException {
        try {
            BluetoothConnection slaveQ =
                    new BluetoothConnection(manager, slave_name,
                            slave_address, (ServiceRecord) serviceRecords.get(slave_address),
                            0);
            manager.addSlave(slave_address, slaveQ);
        } catch (IOException ex) {
            Log.error("Error in making connection to slave [" + slave_address + "]", ex);
            throw ex;
        }
    }

    /**
     * Each pass holds the lock, takes at most one step, then waits 1.5 s; wait releases the lock,
     * so stop() and the synchronized callback code can run meanwhile.
     */
    public final void run() {
        Log.debug("Max Device Count = " + maxDevices);
        long sstTime =  System.currentTimeMillis();
        long sinTime = 0;
        Thread thisThread = Thread.currentThread();
        while (worker == thisThread) {
            synchronized (this) {
                // Checked again under the lock because stop() may have cleared worker while this
                // thread waited for the lock.
                if (worker == thisThread) {
                    // A new inquiry starts only when the last one has finished, every found device
                    // has been searched and the manager has room for another slave.
                    if (!inquiring && foundDevices.size() == 0 && manager.slaveCount() < maxDevices) {
                        long nsTime = System.currentTimeMillis();
                        // Example: inquiries starting at 0 and 27000 ms give a gap of 27000, above
                        // the 20000 default, so discoveryDuration becomes 27000 and
                        // getDiscoveryTimeout rises to 32000 with one device. The first pass has
                        // no earlier start to measure.
                        if (sinTime != 0) {
                            long tmp = nsTime - sinTime;
                            if (tmp > discoveryDuration) {
                                discoveryDuration = tmp;
                                Log.debug("Discovery Duration = " + discoveryDuration);
                            }
                        }
                        sinTime = nsTime;

                        // no pending inquiries or devices need service discovery
                        startInquiry();
                    } else if (!inquiring) {
                        // if there are devices that we have found but not done service discovery on, do so now
                        startServiceSearch();

                        // pause for 15 seconds outside auto once no devices are left to search
                        if (connectionState != 1 && foundDevices.size() == 0) {
                            // Outside auto mode, this 15 s wait runs once the queue is empty, in
                            // addition to the 1.5 s wait below.
                            System.out.println("wait 15s");
                            try {
                                wait(15000);
                            } catch (InterruptedException ex) {
                            }
                        }
                    }
                    try {
                        wait(1500);
                    } catch (InterruptedException e) {
                    }
                } else {
                    return;
                }
            }
        }
    }
}
