package com.zennero.app.data

/** Which client talks for a given terminal, chosen by [TerminalDevice.type]. */
object TerminalClients {
    const val HIKVISION = "hikvision"
    const val ZKTECO = "zkteco"

    /**
     * Any type other than ZKTECO, including an unknown one, goes to the Hikvision client.
     */
    fun fetchPunches(d: TerminalDevice, fromMs: Long, toMs: Long): List<PunchEvent> {
        return if (d.type == ZKTECO) ZkTecoClient.fetchPunches(d, fromMs, toMs)
        else HikvisionClient.fetchPunches(d, fromMs, toMs)
    }

    /** Adds an employee to the terminal. */
    fun addUser(d: TerminalDevice, employeeNo: String, name: String) {
        if (d.type == ZKTECO) ZkTecoClient.addUser(d, employeeNo, name)
        else HikvisionClient.addUser(d, employeeNo, name)
    }
}
