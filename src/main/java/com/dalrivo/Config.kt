package com.dalrivo

/**
 * Network settings that every node shares.
 */
object Config {
    const val DISCOVERY_PORT = 9999
    const val MESSAGE_PORT = 9998

    /**
     * Where announces are sent. The JVM property dalrivo.broadcast points it at another address
     * (such as loopback, for runs and tests on one machine); the default is the broadcast address.
     */
    val BROADCAST_ADDRESS: String = System.getProperty("dalrivo.broadcast", "255.255.255.255")
}
