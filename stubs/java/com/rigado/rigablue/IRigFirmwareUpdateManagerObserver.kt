// Stand-in for Rigado's Rigablue library (com.rigado.rigablue), which no registry here serves:
// what RigFirmwareUpdateManager tells its observer during an update (error 0 means no error).
package com.rigado.rigablue

interface IRigFirmwareUpdateManagerObserver {
    fun updateProgress(progress: Int)
    fun updateStatus(status: String?, error: Int)
    fun didFinishUpdate()
}
