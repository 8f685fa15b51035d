/*
 * Slows the caller of each failed logon by a delay that grows exponentially with the failure
 * count, keeping a per-address record of failures in one map shared by all request threads. Each
 * call to logonFailure updates the record and works out the delay while holding the map's lock,
 * then sleeps without it. logonSuccess drops the address's record, so its count starts over. The
 * same object exposes the failure counts over JMX once registerMBean is called with the web
 * context path, and unregisterMBean removes it again.
 */
package org.brametro.spring.web;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Slows down repeated logon failures coming from the same remote address.
 * <p/>
 * The delay is computed with an exponential function (BASE * POWER^n). The exponent n is the total number of failures of all clients when more than
 * THRESHOLD_GLOBAL clients are failing at the same time; otherwise it's the number of failures of the current client. The delay is capped at MAX_DELAY.
 * <p/>
 * The failures of a client are forgotten at its first successful logon (see {@link #logonSuccess(String)}).
 */
@Component
public class BruteForceProtect implements BruteForceProtectMBean {
    private static final Logger logger               = Logger.getLogger(BruteForceProtect.class);
    /**
     * With BASE 100 and POWER 1.5, n=1 gives 150 ms, n=3 gives 338 ms (337.5 rounded) and n=11
     * gives 8650 ms; from n=12 on the result exceeds MAX_DELAY and 10000 ms is used.
     */
    private static final double BASE                 = 100.0;
    private static final double POWER                = 1.5;
    /**
     * The shared count is used only when the map holds 6 or more addresses, since the test is
     * strictly greater than this value.
     */
    private static final int    THRESHOLD_GLOBAL     = 5;
    private static final long   MAX_DELAY            = 10000;

    /**
     * A record exists only while an address has failed since its last success, so it starts at one
     * failure.
     */
    private static class Client {
        private final String remoteAddr;
        private int          nbFailure;
        /**
         * Set at creation and at each new failure; read by delay() and by getLogonFailures() to
         * report the age of the last failure.
         */
        private long         lastFailureTimestamp;

        public Client(String remoteAddr) {
            this.remoteAddr = remoteAddr;
            this.nbFailure = 1;
            this.lastFailureTimestamp = System.currentTimeMillis();
        }

        public void newFailure() {
            nbFailure++;
            lastFailureTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * A plain HashMap, so every read and write goes through synchronized(clientsMap). Entries
     * leave only through logonSuccess, so an address that never succeeds keeps its count and stays
     * part of the shared total.
     */
    private final Map<String, Client> clientsMap       = new HashMap<>();
    /**
     * Non-null only while this instance holds its registration, which lets registerMBean tell its
     * own bean from one left under the same name.
     */
    private ObjectName                registeredMBeanName;

    // ===========================================================
    // Client
    // ===========================================================

    public void logonFailure(String remoteAddr) {
        Client client;
        final long delay;

        // Updating the record, summing every count and choosing the delay all happen under one
        // lock, so the totals match the map as it stands at this failure.
        synchronized (clientsMap) {
            client = clientsMap.get(remoteAddr);
            if (client == null) {
                clientsMap.put(remoteAddr, client = new Client(remoteAddr));
            } else {
                client.newFailure();
            }

            // The size includes the address just added, so the sixth distinct failing address is
            // the one that switches to the shared count.
            int nbFailingClients = clientsMap.size();
            int nbTotalFailures = 0;
            for (Client cl : clientsMap.values())
                nbTotalFailures += cl.nbFailure;
            // Example: one address failing for the second time while 2 addresses are in the map
            // uses n=2 and gets 225 ms.
            delay = chooseDelay(client, nbFailingClients, nbTotalFailures);
        }

        // Wait outside the synchronized clause
        delay(client, delay);
    }

    public void logonSuccess(String remoteAddr) {
        final Client client;
        synchronized (clientsMap) {
            // remove returns null for an address with no recorded failures, in which case nothing
            // is logged.
            client = clientsMap.remove(remoteAddr);
        }
        if (client != null)
            logger.info("Logon success after " + client.nbFailure + " failures for " + client.remoteAddr);
    }

    // ===========================================================
    // Internals
    // ===========================================================

    private long chooseDelay(Client client, int nbFailingClients, int nbTotalFailures) {
        int nbClientFailures = client.nbFailure;
        // Example: 6 addresses with 2 failures each give nb=12, so every one of them waits the
        // 10000 ms cap.
        int nb = nbFailingClients > THRESHOLD_GLOBAL ? nbTotalFailures : nbClientFailures;
        long computed = Math.round(BASE * Math.pow(POWER, nb));
        long delay = computed > MAX_DELAY ? MAX_DELAY : computed;
        logger.info("Logon failure #" + nbClientFailures + " for " + client.remoteAddr + " -> delay = " + delay + "ms");
        return delay;
    }

    private void delay(Client client, long delay) {
        // Sleep for the delay plus the time elapsed since the client's last failure
        long timeToWait = (System.currentTimeMillis() + delay) - client.lastFailureTimestamp;
        if (timeToWait > 0)
            try {
                Thread.sleep(timeToWait);
            } catch (InterruptedException e) {
                // After an interruption the rest of the wait is skipped and the logon request
                // continues.
                logger.error("delay interrupted");
            }
    }

    @Override
    public void registerMBean(String contextPath) {
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName("org.brametro.spring.web:type=BruteForceProtect,path=" + contextPath);
            // The name is taken while this instance has not registered itself, so the bean under
            // it is one left behind, and it is removed before this one is registered.
            if (registeredMBeanName == null && mbs.isRegistered(name)) {
                logger.debug("Unregister previous MBean " + name.getCanonicalName());
                mbs.unregisterMBean(name);
                registeredMBeanName = null;
            }
            // When this instance already holds the name, nothing is done, so repeated calls are
            // harmless.
            if (!mbs.isRegistered(name)) {
                logger.debug("Register MBean " + name.getCanonicalName());
                // Registered as a standard MBean, whose attributes come from the
                // BruteForceProtectMBean interface that this class implements.
                mbs.registerMBean(this, name);
                registeredMBeanName = name;
            }
        } catch (InstanceNotFoundException e) {
            logger.error("Cannot register MBean", e);
        } catch (MalformedObjectNameException e) {
            logger.error("Cannot register MBean", e);
        } catch (InstanceAlreadyExistsException e) {
            logger.error("Cannot register MBean", e);
        } catch (MBeanRegistrationException e) {
            logger.error("Cannot register MBean", e);
        } catch (NotCompliantMBeanException e) {
            logger.error("Cannot register MBean", e);
        } catch (NullPointerException e) {
            logger.error("Cannot register MBean", e);
        }
    }

    @Override
    public void unregisterMBean(String contextPath) {
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName("org.brametro.spring.web:type=BruteForceProtect,path=" + contextPath);
            // Only a name that is present is removed, so a second call or an unknown path does
            // nothing.
            if (mbs.isRegistered(name)) {
                logger.debug("Unregister MBean " + name.getCanonicalName());
                mbs.unregisterMBean(name);
                registeredMBeanName = null;
            }
        } catch (InstanceNotFoundException e) {
            logger.error("Cannot unregister MBean", e);
        } catch (MalformedObjectNameException e) {
            logger.error("Cannot unregister MBean", e);
        } catch (MBeanRegistrationException e) {
            logger.error("Cannot unregister MBean", e);
        } catch (NullPointerException e) {
            logger.error("Cannot unregister MBean", e);
        }
    }

    @Override
    public int getNbLogonFailures() {
        // Same sum as logonFailure works out for the shared mode, taken under the same lock.
        int nb = 0;
        synchronized (clientsMap) {
            for (Client cl : clientsMap.values()) {
                nb += cl.nbFailure;
            }
        }
        return nb;
    }

    @Override
    public String[] getLogonFailures() {
        List<String> list = new ArrayList<>();
        // Taken once before the loop, so every entry's age is measured from the same instant.
        long now = System.currentTimeMillis();
        synchronized (clientsMap) {
            for (Client cl : clientsMap.values()) {
                list.add(cl.remoteAddr + " : " + cl.nbFailure + " failures, last failure: " + (now - cl.lastFailureTimestamp) + "ms ago");
            }
        }
        // The array is built from a copy made under the lock, so a JMX reader never iterates the
        // live map.
        return list.toArray(new String[0]);
    }

    /**
     * Running this makes 8 failures from one address with delays rising from 150 ms to 2563 ms
     * (n=8). Then a success clears the record, so the second series starts again at 150 ms.
     */
    public static void main(String[] args) {
        BruteForceProtect bruteForceProtect = new BruteForceProtect();
        for (int i = 0; i < 8; i++) {
            System.err.print("Failure #" + i);
            bruteForceProtect.logonFailure("127.0.0.1");
            System.err.println('.');
        }
        System.err.print("Success");
        bruteForceProtect.logonSuccess("127.0.0.1");
        System.err.println('.');
        for (int i = 0; i < 8; i++) {
            System.err.print("Failure #" + i);
            bruteForceProtect.logonFailure("127.0.0.1");
            System.err.println('.');
        }
    }
}
