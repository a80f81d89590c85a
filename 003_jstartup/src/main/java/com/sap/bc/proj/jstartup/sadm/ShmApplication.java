package com.sap.bc.proj.jstartup.sadm;

/**
 * Top level management class for application state maintenance in shared memory
 */
public class ShmApplication {
    /** Component data handle OO decorated by this ShmApplication. */
    ShmComponent comp;


    /**
     * Creates new local application object with the given name by looking up
     * the matching application component in shared memory.
     *
     * @param aName
     *            Full qualified name of application to connect to shared
     *            memory.
     * @throws ShmException
     *            if the application could not be found or accessing shared
     *            memory fails.
     */
    public ShmApplication(String aName) throws ShmException {
        // The object wraps a component found by name and type APPLICATION. comp is not reassigned
        // afterwards, and every method below delegates to it. If the lookup throws, no
        // ShmApplication is created.
        comp = ShmComponent.find(aName, ShmComponent.Type.APPLICATION);
    } // :ShmApplication(String)

    /**
     * Add a new alias for application shared memory wrapped by this
     * ShmApplication. Calls ShmComponent.addAlias but prevents direct access to
     * underlying data structures.
     *
     * @param aAlias
     *            the symbolic name for the new alias.
     * @param aAliasId
     *            the id of the new alias.
     * @param aIgnoreCookie
     *            whether the cookie is ignored for this alias.
     * @throws ShmException
     *             if the Alias wasn't added.
     */
    public void addAlias(String aAlias, int aAliasId, boolean aIgnoreCookie)
            throws ShmException {
        // Callers get no access to the component itself; only its effect is exposed.
        comp.addAlias(aAlias, aAliasId, aIgnoreCookie);
    } // :addAlias(String, int, boolean)

    /**
     * Add EJB to application shared memory wrapped by
     * this ShmApplication. Calls ShmComponent.addEjb but prevents direct
     * access to underlying data structures.
     *
     * @param aName
     *            Symbolic name of EJB for the new table entry.
     * @param aMaxIdleTime
     *            Maximum idle time of the EJB.
     * @return the added ShmEjb.
     * @throws ShmException
     *             if the EJB wasn't added.
     */
    public ShmEjb addEjb(String aName, long aMaxIdleTime) throws ShmException {
          // Returns the entry created by the component.
          return comp.addEjb(aName, aMaxIdleTime);

    } // :addEjb(String, long)

    /**
     * Returns the best matching application alias for a given URL.
     *
     * @param aUrl
     *            URL to search an application for.
     * @return the matching alias.
     * @throws ShmException
     *             if the alias lookup fails.
     */
    public static String findAlias(String aUrl) throws ShmException {
        // Static: the alias lookup needs no application instance.
        return ShmComponent.findAlias(aUrl);
    } // :findAlias(String)

    /**
     * Activates this ShmApplication by marking all its aliases active.
     *
     * @throws ShmException
     * 		if native access fails.
     */
    public void start() throws ShmException {
        // Starting and stopping only change the alias marks of the component; nothing else is
        // touched.
        comp.markAliases(true);
    }  // :start()

    /**
     * Deactivates this ShmApplication by marking all its aliases inactive.
     *
     * @throws ShmException
     * 		if native access fails
     */
    public void stop() throws ShmException {
        comp.markAliases(false);
    } // :stop()

    /**
     * Closes this application object.
     * @throws ShmException if closing the component fails.
     */
    public void close() throws ShmException {
        comp.close();
    } // :close()

    /**
     * Closes this application object.
     * @throws ShmException if closing the component fails.
     */
    public void delete() throws ShmException {
        // delete behaves exactly like close.
        comp.close();
    } // :delete()

    /**
     * Get the number of aliases bound to this application.
     * @return the number of aliases bound to this application.
     */
    public int getAliases() {
        // Both counts come from the component and are returned without any closed check.
        return comp.getAliases();
    } // :getAliases()

    /**
     * Get the number of ejbs bound to this application.
     * @return the number of ejbs bound to this application.
     */
    public int getEjbs() {
        return comp.getEjbs();
    } // :getEjbs()

    /**
     * Tests this ShmApplication for being active, e.g. accepting remote
     * connections.
     *
     * @return true if this ShmComponent accepts connections, false otherwise.
     */
    public boolean isActive() {
        // Reads the component's closed and active fields directly, so the state matches what the
        // component holds.
        if (comp.closed) {
            throw new IllegalStateException("ShmApplication is closed");
        }
        return comp.active;
    } // :isActive()

    /**
     * Returns a string representation of this object.
     * @return A description of the ShmApplication including all fields.
     */
    @Override
    public String toString() {
        // A closed component is shown only by the closed marker.
        if (!comp.closed) {
            StringBuilder sb = new StringBuilder();
            sb.append("ShmApplication[comp=");
            sb.append(comp.toString());
            sb.append("]");
            return sb.toString();
        }
        return "ShmApplication[closed]";
    } // :toString()

} // :class ShmApplication
