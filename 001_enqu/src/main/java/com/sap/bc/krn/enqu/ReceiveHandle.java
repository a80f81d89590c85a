/*
 * Stores a receive timeout that NotificationObject.getResponse() uses as its wait in milliseconds.
 */
package com.sap.bc.krn.enqu;

class ReceiveHandle {
    /**
     * Zero or below, as here, makes getResponse() wait its default 300000 ms.
     */
    protected int timeout = -1;

	public ReceiveHandle(){
        
    };

    public void setReceiveTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getReceiveTimeout() {
        return timeout;
    }
}
