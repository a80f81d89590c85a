package com.sap.bc.krn.enqu;

/**
 * An instance of this class will be used for thread synchronization. A NotificationObject
 * is registered at the reception handle. All waiting EnccliConnections
 * are suspended in method getResponse() until notify() is signaled. The wake-up of
 * the sync object is initiated by ReadRunnable.run(). It will take the EncomiMessage received
 * and pass it to the waiting thread.
 * No other caller than ReadRunnable should access methods of a NotificationObject.
 */

class NotificationObject extends ReceiveHandle {
    private EncomiMessage response = null;

    /**
     * Constructs a NotificationObject.
     */
    public NotificationObject() { }

    /**
     * Caller will be suspended until notify() is signaled or timeout is over. To get notfied
     * the connection must register this notification object at the reception handle.
     *
     * @return EncomiMessage received
     */
    protected synchronized EncomiMessage getResponse() throws EnquException {
        // With no positive receive timeout set (the inherited default is -1), the wait is limited
        // to 300000 ms, which is five minutes.
        long my_timeout = 300000L;
        if (timeout > 0) {
            my_timeout = (long) timeout;
            if (EncomiHandle.loghandler.getLogLevel() > 1) {
                StringBuffer sb = new StringBuffer("NotificationObject.getResponse(): custom timeout ");
                sb.append(my_timeout);
                EncomiHandle.loghandler.logInfo(sb.toString());
            }
        } else {
            if (EncomiHandle.loghandler.getLogLevel() > 1) {
                StringBuffer sb = new StringBuffer("NotificationObject.getResponse(): default timeout ");
                sb.append(my_timeout);
                EncomiHandle.loghandler.logInfo(sb.toString());
            }
        }

        long wait_time = my_timeout;
        long start_time = System.currentTimeMillis();
        long stop_time = 0;

        // If putResponse() already ran before this call, the stored response is returned without
        // waiting, so the reader may deliver before the caller gets here.
        if (response == null) {
            while (stop_time < my_timeout) {
                if (EncomiHandle.loghandler.getLogLevel() > 1) {
                    StringBuffer sb = new StringBuffer("NotificationObject.getResponse(): waiting up to ");
                    sb.append(wait_time).append("ms for the response");
                    EncomiHandle.loghandler.logInfo(sb.toString());
                }
                try {
                    // wait() gives up this object's monitor, which lets the synchronized
                    // putResponse() get in and call notify().
                    wait(wait_time);
                } catch (Exception e){
                    StringBuffer sb = new StringBuffer("NotificationObject.getResponse(): EXCEPTION while in wait()." +
                                                       " I have to try the wait() call again!");
                    EncomiHandle.loghandler.logError(sb.toString());
                    // An exception out of wait() does not end the call. The remaining time is
                    // worked out again and the wait is retried.
                    stop_time = System.currentTimeMillis() - start_time;
                    wait_time = wait_time - stop_time;
                    if (wait_time <= 0) {
                        // The wait is floored at 1 ms because wait(0) would block with no limit at
                        // all.
                        wait_time = 1;
                    }
                    continue;
                }
                if (response == null) {
                    stop_time = System.currentTimeMillis() - start_time;
                    wait_time = wait_time - stop_time;
                    if (wait_time <= 0) {
                        wait_time = 1;
                    }
                } else {
                    break;
                }
            }
        }

        // The timeout exception is thrown only when the time ran out and no response was stored.
        if ((stop_time >= my_timeout) && (response == null ) ){
            StringBuffer sb = new StringBuffer("NotificationObject.getResponse(): timeout expired (");
            sb.append(my_timeout).append("ms): response == null");
            sb.append(" --> Check the status of the enqueue server and your network connection");
            throw new EnquCommTimeoutException(sb.toString());
        }

        if (EncomiHandle.loghandler.getLogLevel() > 1) {
            StringBuffer sb = new StringBuffer("NotificationObject.getResponse(): received a response from the enqueue server");
            EncomiHandle.loghandler.logInfo(sb.toString());
        }

        return response;
    }

    /**
     * Give the response back to the waiting connection by setting it and by signaling the
     * wakeup.
     *
     * @param response EncomiMessage to respond
     */
    protected synchronized void putResponse(EncomiMessage response) {
        this.response = response;
        // notify() wakes a single thread, so one waiting thread is expected per object.
        notify();
    }
}
