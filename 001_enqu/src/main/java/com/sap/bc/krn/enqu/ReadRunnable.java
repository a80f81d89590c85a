package com.sap.bc.krn.enqu;

import java.util.HashMap;
import java.util.Map;

/**
 * The ReadRunnable decouples the receipt of responses. It will receive any answer and
 * signals the waiting thread.
 */

public class ReadRunnable implements Runnable {
    /**
     * This flag is read only at the top of the loop. A thread blocked in receive() or reconnecting
     * does not see it until that call returns.
     */
    volatile boolean stopflag = false;

    // List of all threads that wait
    private Map pending_clients;

    private EnccliMultiplexHandle handle;

    private long con_timeout;

    private LogHandler loghandler;

    /**
     * This must be set through setNotifier() before run() starts, because run() synchronizes on it
     * on every pass.
     */
    private Object notifier;

    /**
     * Constructs this class. It will create a table of requestIds and objects to notify the
     * requesting connection when the response was received.
     *
     * @param handle multiplexing handle to read from
     */
    protected ReadRunnable(EnccliMultiplexHandle handle) throws EnquException {
        this.handle = handle;
        con_timeout = handle.getConTimeout();
        pending_clients = new HashMap();
        loghandler = EncomiHandle.getLogHandler();
        if ( loghandler.getLogLevel() > 1 ) {
            StringBuffer sb = new StringBuffer("ReadRunnable.constructor(): Java Enqueue client (with instance/connection ");
            sb.append("number: ").append(EnccliMultiplexHandle.getInstanceCounter()).append(") is running with connection timeout of ");
            sb.append(con_timeout).append("ms!");
            loghandler.logInfo(sb.toString());
        }
    }

    /**
     * This method shall get a notification object that will be notified by the reader
     * when there is a connection available (and not in a sleep state).
     * @param notifier Object
     */
    public void setNotifier(Object notifier) {
        this.notifier = notifier;
    }

    /**
     * Starts the runnable.
     */
    public void run() {
        EncomiMessage amsg = null;

        long first_time_cum = 0;

        int loglevel = loghandler.getLogLevel();

        if (loglevel > 1) {
            StringBuffer sb = new StringBuffer("ReadRunnable.run(): Reader thread started");
            loghandler.logInfo(sb.toString());
        }

        while (true) {
            if (stopflag) {
                if (loglevel > 1) {
                    StringBuffer sb = new StringBuffer("ReadRunnable.run(): I shall quit");
                    loghandler.logInfo(sb.toString());
                }
                break;
            }

            byte state = handle.getState();
            boolean isReconnect = false;

            // An established or shut down connection skips connecting. The initial and the failed
            // state take the first-connect path, which has a time limit. Any other state
            // reconnects with no limit.
            if (!(state == EncomiHandle.STATE_ESTABLISHED || state == EncomiHandle.STATE_SHUTDOWN )) {
                if (loglevel > 1) {
                    StringBuffer sb = new StringBuffer("ReadRunnable.run(): connection ");
                    sb.append(EnccliMultiplexHandle.getInstanceCounter());
                    sb.append(":not connected, trying to establish connection to enqueue server");
                    loghandler.logInfo(sb.toString());
                }
                if ((state == EncomiHandle.STATE_INITIAL) || (state == EncomiHandle.STATE_CONN_FAILED)) {
                    // Enqueue Verbindung befindet sich im ursprünglichen, neuem, Status
                    isReconnect = false;
                    // Enqueue Verbindung unterhalten; Rückgabe -> wie lange (falls con_timeout überschritten) wird es versucht
                    first_time_cum = tryToConnect(loglevel);
                } else {
                    // Enqueue Verbindung wird wieder neu aufgebaut, d.h., wurde schon mal aufgebaut
                    isReconnect = true;
                    tryToReconnect(loglevel);
                }
            }

            synchronized(notifier) {
                // The notifier is signalled on every pass, once the connection attempt, if one was
                // needed, has returned.
                notifier.notify();
            }

            if (!isReconnect) {
                // Wenn zum ersten Mal ein Verbindung aufgebaut wird und diese un die 'con_timeout'-Zeit gebraucht hat, 
                // wird das Herunterfahren der Connectionverwaltung hierdurch eingeleitet
                if (first_time_cum > con_timeout) {
                    break;
                }
            }

            if (loglevel > 1) {
                StringBuffer sb = new StringBuffer("ReadRunnable.run(): receive message");
                loghandler.logInfo(sb.toString());
            }
            try {
                amsg = handle.receive(null);

                if (loglevel > 1) {
                    StringBuffer sb = new StringBuffer("ReadRunnable.run(): message received");
                    loghandler.logInfo(sb.toString());
                }
            } catch (Exception E) {
                if (loglevel > 1) {
                    StringBuffer sb = new StringBuffer("ReadRunnable.run(): receive failed (");
                    sb.append(E.getMessage()).append("), flush pending responses");
                    loghandler.logInfo(sb.toString());
                }
                // Every registered waiter is handed null before the connection is closed. Their
                // requests get no answer on this connection.
                flush();
                if (handle.shutdownExecuted()) {
                    if (loglevel > 1) {
                        StringBuffer sb = new StringBuffer("ReadRunnable: connection ");
                        sb.append(EnccliMultiplexHandle.getInstanceCounter());
                        sb.append(" closed explicitely: exit reader thread\n");
                        loghandler.logInfo(sb.toString());
                    }
                    break;
                }
                // After Close() the loop goes back to the state check, so the next pass tries to
                // connect again unless the handle reports an executed shutdown.
                handle.Close();
                continue;
            }

            Integer inte_id = new Integer(amsg.getId());
            NotificationObject notifyobj = null;

            synchronized (this) {
                // The entry is removed under the same lock that register() uses, so each id is
                // delivered at most once.
                notifyobj = (NotificationObject)pending_clients.remove(inte_id);
            }

            if (notifyobj != null) {
                if (loglevel > 1) {
                    StringBuffer sb = new StringBuffer("ReadRunnable.run(): wakeup thread for id ");
                    sb.append(inte_id);
                    loghandler.logInfo(sb.toString());
                }
                notifyobj.putResponse(amsg);
            } else {
                StringBuffer sb = new StringBuffer("ReadRunnable.run(): no pending thread for ID ");
                sb.append(inte_id);
                loghandler.logError(sb.toString());
            }

            // A requested shutdown is carried out only after a message arrives and no registered
            // request is left waiting.
            if (handle.shutdownRequested() && getRequestsPending() == 0) {
                if (loglevel > 1) {

                    StringBuffer sb = new StringBuffer("ReadRunnale.run(): connection ");
                    sb.append(EnccliMultiplexHandle.getInstanceCounter());
                    sb.append(":shutdown requested and no more requests to wait for");
                    loghandler.logInfo(sb.toString());
                }
                handle.Shutdown((byte) 0, 0);
                break;
            }
        }
    }

    /**
     * Register the requestId to receive the response for. The calling connection gets the
     * NotificationObject to wait() and will get a notify() after receiption of the response.
     *
     * @param notifyobj the NotificationObject for the thread notification
     * @param i the requestId to wait for
     */
    protected synchronized void register(NotificationObject notifyobj, int i) {
        if ( loghandler.getLogLevel() > 1 ) {
            StringBuffer sb = new  StringBuffer("ReadRunnable.register(): put ");
            sb.append(i);
            loghandler.logInfo(sb.toString());
        }

        // Registering an id that is already present replaces its previous notification object.
        Integer inte_i = new Integer(i);

        pending_clients.put(inte_i, notifyobj);
    }

    /**
     * This method will return the number of threads that are currently waiting for response.
     *
     * @return int number of threads waiting
     */
    protected synchronized int getRequestsPending() {
        return pending_clients.size();
    }

    /**
     * There was an exception while reading from the reception side. A response will not be
     * retrieved. All threads are signaled to give up processing.
     */
    private synchronized void flush() {
        // The values are copied into an array first, so the map can be cleared once every waiter
        // has been handed null.
        Object[] vals = pending_clients.values().toArray();
        for (int i = 0; i < vals.length; i++) {
            ((NotificationObject)vals[i]).putResponse(null);
        }
        pending_clients.clear();
    }

   private long tryToConnect(int loglevel) {
        int connection_failed_requests = 0;
        long first_time_cum = 0;
        boolean con_error_shown = false;
        // The elapsed time is measured from the first attempt and includes the 2000 ms sleeps.
        // With a con_timeout of 10000 ms, only about five or six attempts fit.
        long first_time = System.currentTimeMillis();
        do {
            connection_failed_requests++;
            try {
                handle.connect();
            } catch (Exception E) {
                if (!con_error_shown) {
                    StringBuffer sb = new StringBuffer("ReadRunnable.tryToConnect(): connection ");
                    sb.append(EnccliMultiplexHandle.getInstanceCounter());
                    sb.append(" failed to connect to enqueue server ").append(connection_failed_requests);
                    sb.append(" times, trying to connect for ").append(con_timeout).append("ms...");
                    sb.append(" --> Check the status of the enqueue server");
                    loghandler.logError(sb.toString());
                    // At log levels below 2 the failure is logged only once. At higher levels it
                    // is logged on every attempt.
                    if (loglevel < 2) {
                        con_error_shown = true;
                    }
                }
                try {
                    Thread.sleep(2000);
                } catch (Exception E2) {
                }

                long second_time = System.currentTimeMillis();
                first_time_cum = second_time - first_time;
                if (first_time_cum > con_timeout) {
                    StringBuffer sb = new StringBuffer("ReadRunnable.tryToConnect(): Connection ");
                    sb.append(EnccliMultiplexHandle.getInstanceCounter()).append(":timeout of ");
                    sb.append(con_timeout).append(" exceeded (").append(first_time_cum).append(")!");
                    sb.append(" --> Check the status of the enqueue server and your network connection");
                    loghandler.logError(sb.toString());
                    // Marks the handle as timed out and returns the elapsed time, which run()
                    // compares with con_timeout to stop the reader.
                    handle.setConTimeoutReached(true);
                    return first_time_cum;
                }
            }
        } while(handle.getConTimeoutReached() || !handle.getConnectionState());

        if (loglevel > 1) {
            StringBuffer sb = new StringBuffer("ReadRunnable.tryToConnect(): connection ");
            sb.append(EnccliMultiplexHandle.getInstanceCounter());
            sb.append(" to enqueue server established");
            loghandler.logInfo(sb.toString());
        }

        System.out.println(new StringBuffer().append("ReadRunnable: connection ").append(EnccliMultiplexHandle.getInstanceCounter()).append(" established").toString());

        // This returns 0 when the first attempt succeeds.
        return first_time_cum;
    }

    private void tryToReconnect(int loglevel) {
        int connection_failed_requests = 0;
        boolean con_error_shown = false;

        // This loop has no time limit. It returns only once getConnectionState() reports true
        // after a connect() that did not throw.
        while (true) {
            connection_failed_requests++;
            try {
                handle.connect();
            } catch (Exception E) {
                if (!con_error_shown) {
                    StringBuffer sb = new StringBuffer("ReadRunnable.tryToReconnect(): connection ");
                    sb.append(EnccliMultiplexHandle.getInstanceCounter());
                    sb.append(" failed to connect to server ").append(connection_failed_requests);
                    sb.append(" times, trying to reconnect endlessly ");
                    sb.append(" --> Check the status of the enqueue server");
                    loghandler.logError(sb.toString());
                    if (loglevel < 2) {
                        con_error_shown = true;
                    }
                }
                if (loglevel < 2) {
                    // At low log levels a reminder is logged every 100 failures. With the 2000 ms
                    // sleep, that is at least 200 s apart.
                    if ((connection_failed_requests % 100) == 0) {
                        StringBuffer sb = new StringBuffer("ReadRunnable.tryToReconnect(): could not reconnect to enqueue server ");
                        sb.append(connection_failed_requests).append(" times");
                        sb.append(" --> Check the status of the enqueue server and your network connection");
                        loghandler.logError(sb.toString());
                    }
                }
                try {
                    Thread.sleep(2000);
                } catch(Exception E2) {
                }
                continue;
            }

            if (handle.getConnectionState()) {
                if (loglevel > 1 ) {
                    StringBuffer sb = new StringBuffer("ReadRunnable.tryToReconnect(): connection ");
                    sb.append(EnccliMultiplexHandle.getInstanceCounter());
                    sb.append(" to enqueue server established again");
                    loghandler.logInfo(sb.toString());
                }

                System.out.println(new StringBuffer().append("ReadRunnable: connection ").append(EnccliMultiplexHandle.getInstanceCounter()).append(" established").toString());
                return;
            }
        }
    }


    /**
     * This only sets the flag. The reader stops at its next loop pass.
     */
    public void Halt() {
        stopflag = true;
    }
}
