// Stand-in for Rigado's Rigablue library (com.rigado.rigablue), which no registry here serves:
// what a discovery looks for (devices advertising any of these service UUIDs), for how long (ms),
// and whom it tells.
package com.rigado.rigablue

class RigDeviceRequest(val uuidList: Array<String>, val timeout: Int) {
    internal var observer: IRigLeDiscoveryManagerObserver? = null
        private set

    fun setObserver(observer: IRigLeDiscoveryManagerObserver) {
        this.observer = observer
    }
}
